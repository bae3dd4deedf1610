package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * The verified server config; every field has a default. issuedAt is in Unix seconds.
 */
@Serializable
data class AppConfig(
    val issuedAt: Long = 0,
    val servers: List<String> = emptyList(),
    val updateCheckHours: Int = 6,
    val supportMessage: String? = null,
    val maintenance: Maintenance = Maintenance(),
    val update: UpdateInfo? = null,
)
