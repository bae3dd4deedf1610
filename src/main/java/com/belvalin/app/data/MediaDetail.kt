/*
 * Serializable pairing of a MediaDto with its playlist entries, defaulting to none.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaDetail(
    val data: MediaDto,
    val entries: List<PlaylistEntry> = emptyList(),
)
