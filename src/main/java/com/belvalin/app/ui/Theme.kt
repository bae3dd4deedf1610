/*
 * Sets up the app's dark Material theme and a few shared building blocks used on every screen.
 * Only the primary and background colors come from app resources. LocalPipMode and PipHost are how
 * the activity and the player screen share picture-in-picture state. The focusHighlight modifier
 * keeps its own focus flag for each element that uses it. PrimaryButton and BackBar apply
 * focusHighlight so that remote-control users can see where focus is, and MessageWithRetry
 * combines ErrorText with PrimaryButton into a failure message that has a Retry button.
 */
package com.belvalin.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvalin.app.R

/** True while the activity is in picture-in-picture; MainActivity provides it. */
val LocalPipMode = compositionLocalOf { false }

/** What the player screen asks of the activity (MainActivity implements it). */
interface PipHost {
    var pipAllowed: Boolean
    fun supportsPip(): Boolean
    fun enterPip(): Boolean
}

@Composable
fun BelvaLinTheme(content: @Composable () -> Unit) {
    // Only the primary and background roles are set from resources, so every other color role
    // keeps darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorResource(R.color.primary),
            background = colorResource(R.color.background),
        ),
        content = content,
    )
}

/** A border while the node after it holds focus, so D-pad users see where they are. */
fun Modifier.focusHighlight(shape: Shape = RoundedCornerShape(8.dp)): Modifier = composed {
    // Because this remember sits inside composed, each element using the modifier gets its own
    // focus flag, so two buttons never light up together.
    var focused by remember { mutableStateOf(false) }
    // The flag changes only when focus actually changes, and that swaps between the white border
    // and the empty Modifier, which draws nothing.
    onFocusChanged { focused = it.isFocused }
        .then(if (focused) Modifier.border(2.dp, Color.White, shape) else Modifier)
}

@Composable
fun LoadingBox() {
    // fillMaxSize centers the spinner in whatever space the caller gives it, and the 24dp padding
    // keeps it off the edges.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error)
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // focusHighlight is chained after the caller's modifier, so every PrimaryButton gets the focus
    // border whatever modifier is passed in.
    Button(onClick = onClick, modifier = modifier.focusHighlight(), enabled = enabled) { Text(text) }
}

@Composable
fun BackBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // CircleShape is passed so that the focus border follows the round icon button instead of
        // the default rounded rectangle.
        IconButton(onClick = onBack, modifier = Modifier.focusHighlight(CircleShape)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // Keeping the title to one line with an ellipsis stops a long title from making the bar
        // taller.
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun MessageWithRetry(message: String, onRetry: () -> Unit) {
    // The message is drawn in the theme's error color, and the Retry button carries
    // PrimaryButton's focus border, so a remote can reach it.
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(message)
        PrimaryButton("Retry", onRetry)
    }
}
