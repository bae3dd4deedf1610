/*
 * Serializable subscription record with a required plan and optional start and end strings.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * Absent date fields decode to null through their defaults.
 */
@Serializable
data class SubscriptionDto(
    val plan: String,
    val startsAt: String? = null,
    val endsAt: String? = null
)
