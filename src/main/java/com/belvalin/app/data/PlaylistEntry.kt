package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * Represents a single entry in a playlist.
 */
@Serializable
data class PlaylistEntry(
    val title: String,
    val url: String,
    val logo: String? = null,
    val group: String? = null
)
