/*
 * Serializable category with an integer id and a name; neither field has a default.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Int,
    val name: String
)
