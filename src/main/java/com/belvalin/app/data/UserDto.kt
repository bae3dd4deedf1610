/*
 * Serializable user record whose access flag and subscription list take defaults when absent from
 * decoded input.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Int,
    val name: String,
    val email: String,
    val hasAccess: Boolean = false,
    val subscriptions: List<SubscriptionDto> = emptyList(),
)
