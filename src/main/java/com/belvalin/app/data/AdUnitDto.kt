/*
 * Serializable record describing one ad unit's placement, format, optional creative content and
 * weight.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input and then decode as null, sponsored as true, weight
 * as 1.
 */
@Serializable
data class AdUnitDto(
    val id: Int,
    val placement: String,
    val format: String,
    val imageUrl: String? = null,
    val clickUrl: String? = null,
    val html: String? = null,
    val height: Int? = null,
    val sponsored: Boolean = true,
    val weight: Int = 1
)
