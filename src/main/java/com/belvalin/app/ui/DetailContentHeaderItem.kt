/*
 * Wraps the media header in a lazy-list item, passing the view model and media through.
 */
package com.belvalin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvalin.app.data.MediaDto

internal fun DetailContentHeaderItem(vm: AppViewModel, media: MediaDto): @Composable LazyItemScope.() -> Unit = {
    Header(vm, media)
}
