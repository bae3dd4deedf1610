/*
 * Renders one playlist entry as a row whose click opens the player over the full entry list.
 */
package com.belvalin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvalin.app.data.PlaylistEntry

internal fun DetailContentEntryItem(items: List<PlaylistEntry>, vm: AppViewModel, entries: List<PlaylistEntry>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val entry = items[i]
    val onClick = remember(vm, entries, entry) {
        { vm.navigate(Screen.Player(entries.map { it.toPlayItem() }, entries.indexOf(entry))) }
    }
    EntryRow(entry, onClick)
}
