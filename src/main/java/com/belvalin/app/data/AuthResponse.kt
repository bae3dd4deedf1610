/*
 * Serializable pair of a token string and a UserDto; both fields are required.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: UserDto
)
