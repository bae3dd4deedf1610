/*
 * Serializable event with one required type string; decoding fails when it is absent.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdEvent(
    val type: String
)
