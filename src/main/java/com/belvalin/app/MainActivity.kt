/*
 * Hosts the whole Compose UI in one activity and draws whichever screen the shared AppViewModel
 * currently holds. The activity implements PipHost: screens set pipAllowed, and when the user
 * leaves the app with it set, enterPip switches to a 16:9 picture-in-picture window. The system's
 * mode change is written to pipMode and handed down through LocalPipMode so composables can react.
 * Each resume asks the view model to refresh if due. AppRoot layers an interstitial and an update
 * dialog over the current screen, and UpdateDialog drives the view model's updater through
 * download, then install.
 */
package com.belvalin.app

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.belvalin.app.data.UpdateInfo
import com.belvalin.app.ui.AppViewModel
import com.belvalin.app.ui.BelvaLinTheme
import com.belvalin.app.ui.DetailScreen
import com.belvalin.app.ui.ErrorText
import com.belvalin.app.ui.HomeScreen
import com.belvalin.app.ui.ImageScreen
import com.belvalin.app.ui.InterstitialOverlay
import com.belvalin.app.ui.LoadingBox
import com.belvalin.app.ui.LocalPipMode
import com.belvalin.app.ui.LoginScreen
import com.belvalin.app.ui.MaintenanceScreen
import com.belvalin.app.ui.NoSubscriptionScreen
import com.belvalin.app.ui.OfflineScreen
import com.belvalin.app.ui.PdfScreen
import com.belvalin.app.ui.PipHost
import com.belvalin.app.ui.PlayerScreen
import com.belvalin.app.ui.PrimaryButton
import com.belvalin.app.ui.Screen
import com.belvalin.app.ui.SetupScreen
import com.belvalin.app.ui.focusHighlight
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), PipHost {

    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and the
     * activity recreation they cause.
     */
    private val vm: AppViewModel by viewModels()
    /**
     * Compose state read inside setContent, so a picture-in-picture mode change recomposes
     * everything below LocalPipMode.
     */
    private val pipMode = mutableStateOf(false)

    /**
     * Set by screens through PipHost; while it is false, leaving the app never triggers
     * picture-in-picture.
     */
    override var pipAllowed: Boolean = false

    /**
     * Picture-in-picture needs Android O or newer and the device feature; if either is missing,
     * enterPip returns false without trying.
     */
    override fun supportsPip(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override fun enterPip(): Boolean {
        if (!supportsPip()) return false
        // Any exception from the system call becomes false, so callers only learn whether the
        // switch succeeded.
        return runCatching {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }.getOrDefault(false)
    }

    /**
     * Called when the user sends the activity to the background, such as by pressing Home, which
     * makes it the hook for entering picture-in-picture automatically.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (pipAllowed) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors the system's state in both directions, including leaving picture-in-picture.
        pipMode.value = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CompositionLocalProvider(LocalPipMode provides pipMode.value) {
                BelvaLinTheme { AppRoot(vm) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first start; whether a refresh is
        // actually due is decided by the view model.
        vm.refreshIfDue()
    }
}

@Composable
fun AppRoot(vm: AppViewModel) {
    // Client-side back history: when there's somewhere to go back to, intercept the remote/button
    // Back to pop it. At the top-level root we leave it unhandled so back exits the app.
    BackHandler(enabled = vm.stack.size > 1) { vm.back() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The subject is captured once as s so each branch gets the smart-cast Screen subtype and
        // its fields.
        when (val s = vm.current) {
            // Immersive screens fill the whole display; everything else respects the safe area.
            is Screen.Player -> PlayerScreen(vm, s)
            is Screen.Image -> ImageScreen(vm, s)
            else -> Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
                when (s) {
                    is Screen.Loading -> LoadingBox()
                    is Screen.Offline -> OfflineScreen(vm, s.message)
                    is Screen.Maintenance -> MaintenanceScreen(vm, s.message)
                    is Screen.Setup -> SetupScreen(vm)
                    is Screen.Login -> LoginScreen(vm)
                    is Screen.NoSubscription -> NoSubscriptionScreen(vm)
                    is Screen.Home -> HomeScreen(vm)
                    is Screen.Detail -> DetailScreen(vm, s)
                    is Screen.Pdf -> PdfScreen(vm, s)
                    is Screen.Player, is Screen.Image -> Unit // handled above
                }
            }
        }
        // Drawn after the screen inside the same Surface, so it sits on top of it, including the
        // immersive Player and Image screens.
        vm.interstitial?.let { data ->
            InterstitialOverlay(vm, data)
        }
    }
    // The in-app updater raises a small dialog here, over the current screen.
    vm.update?.let { info -> UpdateDialog(vm, info) }
}

// ── In-app updater dialog ──────────────────────────────
//
// This is NOT a stop-the-world screen: it's a compact alert that sits over the current screen.

@Composable
private fun UpdateDialog(vm: AppViewModel, info: UpdateInfo) {
    val updater = vm.updater
    // Tied to the dialog's composition, so a download launched from it is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Attached to the confirm button and asked for focus once when the dialog first composes, so a
    // remote's D-pad starts there; a failed request is swallowed by runCatching.
    val focus = remember { FocusRequester() }
    // While a download runs, busy keeps the confirm button disabled.
    val busy = updater.progress != null
    val ready = updater.readyFile != null
    // A mandatory update turns off back-press and outside-click dismissal and drops the Later
    // button, leaving only the confirm button.
    val dismissable = !info.mandatory

    AlertDialog(
        onDismissRequest = { vm.dismissUpdate() },
        properties = DialogProperties(dismissOnBackPress = dismissable, dismissOnClickOutside = dismissable),
        title = { Text(if (info.mandatory) "Update required" else "Update available") },
        text = {
            Column {
                // Compares the offered version with this build's own VERSION_NAME.
                Text("Version ${info.versionName} is available. You have ${BuildConfig.VERSION_NAME}.")
                // Null or blank changelogs are skipped; long ones scroll inside a box capped at
                // 200 dp.
                info.changelog?.takeIf { it.isNotBlank() }?.let {
                    Text(it, modifier = Modifier.padding(top = 12.dp).heightIn(max = 200.dp).verticalScroll(rememberScrollState()))
                }
                // The bar appears only while progress is non-null, the same condition that makes
                // busy true.
                updater.progress?.let { p ->
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
                }
                // Any error the updater holds is shown below the progress bar.
                updater.error?.let { Box(modifier = Modifier.padding(top = 12.dp)) { ErrorText(it) } }
            }
        },
        confirmButton = {
            PrimaryButton(
                when {
                    // Busy is checked before ready, so Install is offered only while progress is
                    // null.
                    busy -> "Downloading…"
                    ready -> "Install"
                    else -> "Update now"
                },
                onClick = { if (ready) updater.install() else scope.launch { updater.download(info) } },
                enabled = !busy,
                modifier = Modifier.focusRequester(focus),
            )
            LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        },
        dismissButton = if (dismissable) {
            { TextButton(onClick = { vm.dismissUpdate() }, modifier = Modifier.focusHighlight()) { Text("Later") } }
        } else null,
    )
}
