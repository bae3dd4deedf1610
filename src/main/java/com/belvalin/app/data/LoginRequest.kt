/*
 * Serializable pair of email and password; both are required, since neither has a default.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
