/*
 * Wraps a CategoryDto list under data, which is empty when that field is absent.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesResponse(
    val data: List<CategoryDto> = emptyList()
)
