/*
 * Loads the media detail for a detail screen by passing the screen's media id to the service.
 */
package com.belvalin.app.ui

import com.belvalin.app.data.MediaDetail
import com.belvalin.app.data.BelvaLinService

internal suspend fun BelvaLinService.fetchMediaDetail(screen: Screen.Detail): MediaDetail =
    mediaDetail(screen.mediaId)
