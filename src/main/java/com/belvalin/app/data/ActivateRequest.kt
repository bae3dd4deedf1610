/*
 * Serializable body for an activation call, carrying code and device details.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable data class ActivateRequest(
    val code: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
)
