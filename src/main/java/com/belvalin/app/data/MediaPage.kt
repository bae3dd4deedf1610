/*
 * Holds one page of media items and its paging metadata for serialization.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * With defaults, a payload missing either field decodes as an empty single page.
 */
@Serializable
data class MediaPage(
    val data: List<MediaDto> = emptyList(),
    val meta: PageMeta = PageMeta()
)
