package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys deserialize cleanly; an empty object means no
 * update is available.
 */
@Serializable
data class UpdateInfo(
    val updateAvailable: Boolean = false,
    val mandatory: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String? = null,
    val changelog: String? = null,
    val fileSize: Long? = null,
    val sha256: String? = null,
    val downloadUrl: String? = null,
    val downloadUrls: List<String> = emptyList(),
) {
    // Usa a lista de URLs; se vazia, cai para a URL única (quando presente)
    val urls: List<String> get() = downloadUrls.ifEmpty { listOfNotNull(downloadUrl) }
}
