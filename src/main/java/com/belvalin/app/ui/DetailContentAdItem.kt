/*
 * Builds a lazy-list item that shows one ad unit as a banner, with 8 dp of space above it.
 */
package com.belvalin.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalin.app.data.AdUnitDto

internal fun DetailContentAdItem(vm: AppViewModel, ad: AdUnitDto): @Composable LazyItemScope.() -> Unit = {
    AdBanner(vm, ad, Modifier.padding(top = 8.dp))
}
