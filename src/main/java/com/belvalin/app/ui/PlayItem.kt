package com.belvalin.app.ui

import com.belvalin.app.data.MediaDto
import com.belvalin.app.data.PlaylistEntry

/** One entry of the player's queue; [mediaId] is set only for the server's own media. */
data class PlayItem(
    val title: String,
    val url: String,
    val type: String,
    val mediaId: Int? = null,
    val artwork: String? = null,
)

/** Null when the media has nothing to play. */
fun MediaDto.toPlayItem(): PlayItem? = playbackUrl?.let { PlayItem(title, it, type, id, thumbnailUrl) }

/** A channel of a playlist always plays as live. */
fun PlaylistEntry.toPlayItem(): PlayItem = PlayItem(title, url, "live", null, logo)
