/*
 * Supplies a single-line text field item whose edits write straight into a shared MutableState, so
 * any reader of that state sees the current filter text.
 */
package com.belvalin.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun DetailContentFilterItem(filter: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
    OutlinedTextField(
        value = filter.value,
        onValueChange = remember<(String) -> Unit> { { filter.value = it } },
        modifier = Modifier.fillMaxWidth().focusHighlight(MaterialTheme.shapes.extraSmall),
        placeholder = { Text("Filter") },
        singleLine = true,
    )
}
