/*
 * Serializable wrapper around one UserDto; decoding fails when "user" is absent.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserDto,
)
