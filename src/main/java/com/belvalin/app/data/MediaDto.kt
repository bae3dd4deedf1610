/*
 * Serializable catalogue item where only id, title and type must be present; absent fields decode
 * to null, an empty label, "cover" fit or not live.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaDto(
    val id: Int,
    val title: String,
    val description: String? = null,
    val type: String,
    val typeLabel: String = "",
    val category: CategoryDto? = null,
    val thumbnailUrl: String? = null,
    val thumbnailFit: String = "cover",
    val isLive: Boolean = false,
    val playbackUrl: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null
)
