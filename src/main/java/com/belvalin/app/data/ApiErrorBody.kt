package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * The server's JSON error body; absent keys decode as null.
 */
@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
)
