/*
 * Gives the paging position: the current page number and the last page.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * Both default to 1, so a missing field reads as one page.
 */
@Serializable
data class PageMeta(
    val currentPage: Int = 1,
    val lastPage: Int = 1
)
