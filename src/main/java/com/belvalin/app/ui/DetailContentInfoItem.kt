/*
 * Adds a title-styled line that reports how many entries the media detail holds; 12 entries reads
 * "12 channels / tracks".
 */
package com.belvalin.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalin.app.data.MediaDetail

internal fun DetailContentInfoItem(detail: MediaDetail): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "${detail.entries.size} channels / tracks",
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}
