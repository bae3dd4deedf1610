package com.belvalin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Contenido del menú del player: título y lista de opciones.
 * Cada opción se aplica con un solo click.
 */
@Composable
internal fun PlayerMenuContent(
    title: String,
    options: List<TrackOption>,
    menu: Menu,
) {
    // Ancho acotado entre 280 y 460 dp. La lista es Lazy y tiene su propia region de scroll.
    Column(
        Modifier
            .widthIn(min = 280.dp, max = 460.dp)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
        // Arranca cerca de la opcion seleccionada (dos por encima); la opcion seleccionada lleva el FocusRequester
        // para tomar el foco al abrir el menú.
        val selected = options.indexOfFirst { it.selected }.coerceAtLeast(0)
        // Starts two rows above the selected one, so it shows some context: selected 5 gives first
        // visible 2, selected 1 gives 0. This value is only read when the state is first
        // remembered.
        val listState = rememberLazyListState(initialFirstVisibleItemIndex = (selected - 2).coerceAtLeast(0))
        val first = remember { FocusRequester() }
        LazyColumn(Modifier.heightIn(max = 420.dp), state = listState) {
            // Only the row at index selected gets the requester. With no selected option, index 0
            // gets it because of the coercion above.
            itemsIndexed(options) { index, opt ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == selected) Modifier.focusRequester(first) else Modifier)
                        .focusHighlight(RoundedCornerShape(8.dp))
                        .clickable(onClick = opt.apply)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Una sola linea; las etiquetas largas se truncan con "...".
                    Text(opt.label, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // The check follows each option's own flag, so several selected options all
                    // show it, but only the first of them takes focus.
                    if (opt.selected) Icon(Icons.Default.Check, contentDescription = "Selected",
                        tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // Runs again whenever menu changes. runCatching absorbs the failure when no row holds the
        // requester, as with an empty options list or a selected row not yet composed.
        LaunchedEffect(menu) { runCatching { first.requestFocus() } }
    }
}
