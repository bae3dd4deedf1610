/*
 * Shows the media catalog as one lazy grid under a header holding the app name, the user, an
 * update check and sign-out. The grid's full-width rows hold the type chips, the category chips,
 * search, an optional ad, then error and loading rows, with media cards in between. Everything is
 * read from vm.catalog state, and chips, search and retry call back into the catalog. Paging is
 * driven by a derived flag that turns true when the last loaded card is laid out, and an effect
 * then calls catalog.loadMore().
 */
package com.belvalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvalin.app.R
import com.belvalin.app.data.MediaDto
import kotlinx.coroutines.launch

/**
 * Gives an item every column of its line, whatever count the adaptive grid chose, so header and
 * status rows never share a line with cards.
 */
private val fullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

@Composable
fun HomeScreen(vm: AppViewModel) {
    val catalog = vm.catalog
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val grid = rememberLazyGridState()
    // When no ad is returned for "home", the ad row below is left out.
    val ad = rememberAd(vm, "home")
    // True while the last loaded item is laid out on screen (items are keyed by id).
    val endInView by remember {
        // derivedStateOf notifies readers only when the Boolean flips, so scrolling does not
        // recompose the screen on every frame. An empty catalog gives false.
        derivedStateOf {
            val last = catalog.items.lastOrNull()?.id
            // Header rows use String keys and cards use the media id, so only a card can match.
            last != null && grid.layoutInfo.visibleItemsInfo.any { it.key == last }
        }
    }
    // Keyed on the count too, so a page that still ends in view asks for the next; loadMore
    // itself ignores calls while loading or on the last page.
    LaunchedEffect(endInView, catalog.items.size) { if (endInView) catalog.loadMore() }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Header title from the app_name resource; the user's name shows under it only
                // when a user is set.
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                vm.user?.let { Text(it.name, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // A pending update raises AppRoot's dialog instead of a message.
            TextButton(
                onClick = { scope.launch { vm.checkForUpdate(silent = false)?.let { toast(context, it) } } },
                modifier = Modifier.focusHighlight(),
            ) { Text("Check for updates") }
            TextButton(onClick = { vm.logout() }, modifier = Modifier.focusHighlight()) { Text("Sign out") }
        }
        // Adaptive(160.dp) fits as many columns of at least 160dp as the width allows. On a 400dp
        // screen, the 16dp padding leaves 368dp, and with 12dp gaps (368+12)/(160+12) gives 2
        // columns.
        LazyVerticalGrid(
            GridCells.Adaptive(160.dp),
            state = grid,
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Always present; a chip is selected when catalog.type equals its type, and clicking
            // it calls selectType with that type.
            item(key = "types", span = fullLine) {
                ChipRow {
                    catalog.types.forEach { (type, label) ->
                        FilterChip(catalog.type == type, { catalog.selectType(type) }, { Text(label) }, Modifier.focusHighlight())
                    }
                }
            }
            // Shown only when the catalog has categories; the "All" chip stands for a null
            // categoryId.
            if (catalog.categories.isNotEmpty()) {
                item(key = "categories", span = fullLine) {
                    ChipRow {
                        FilterChip(catalog.categoryId == null, { catalog.selectCategory(null) }, { Text("All") }, Modifier.focusHighlight())
                        catalog.categories.forEach { c ->
                            FilterChip(catalog.categoryId == c.id, { catalog.selectCategory(c.id) }, { Text(c.name) }, Modifier.focusHighlight())
                        }
                    }
                }
            }
            item(key = "search", span = fullLine) {
                // Each keystroke goes into catalog.search; the keyboard's Search action also calls
                // catalog.reload().
                OutlinedTextField(
                    value = catalog.search,
                    onValueChange = { catalog.search = it },
                    label = { Text("Search") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { catalog.reload() }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Placed after search and before the cards, so it scrolls away with the header.
            if (ad != null) {
                item(key = "ad", span = fullLine) { AdBanner(vm, ad) }
            }
            // LazyGrid keys must be unique, so duplicate ids in catalog.items would throw; the
            // same ids also feed the endInView check. A tap opens the detail screen with the
            // card's id and title.
            items(catalog.items, key = { it.id }) { m ->
                MediaCard(m) { vm.navigate(Screen.Detail(m.id, m.title)) }
            }
            // Error and loading rows come after the cards, so they appear at the end of the list
            // while paging; retry reloads the whole catalog.
            catalog.error?.let { err ->
                item(key = "error", span = fullLine) { MessageWithRetry(err) { catalog.reload() } }
            }
            if (catalog.loading) {
                item(key = "loading", span = fullLine) { LoadingBox() }
            }
        }
    }
}

@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun MediaCard(m: MediaDto, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the surface colour and the click ripple
    // keep the rounded corners.
    Column(
        Modifier.focusHighlight().clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface).clickable(onClick = onClick),
    ) {
        Box {
            // 16:9 thumbnail whose surfaceVariant background shows until the image loads, or
            // around it when fitted. Only "contain" selects Fit; any other value, null included,
            // crops.
            AsyncImage(
                m.thumbnailUrl, null,
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = if (m.thumbnailFit == "contain") ContentScale.Fit else ContentScale.Crop,
            )
            // The first padding offsets the badge 6dp from the corner, and the padding after the
            // red background pads the text inside the pill.
            if (m.isLive) {
                Text(
                    "LIVE",
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(Color(0xFFD32F2F), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Column(Modifier.padding(8.dp)) {
            // At most two lines, ellipsized, so cards in a row stay close in height.
            Text(m.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(m.typeLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
