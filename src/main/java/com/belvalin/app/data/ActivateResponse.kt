/*
 * Serializable record of a device token plus optional expiry; fields left out of the input decode
 * to their declared defaults.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResponse(
    val deviceToken: String,
    val expiresAt: String? = null,
    val registrationEnabled: Boolean = true
)
