package com.belvalin.app

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import com.belvalin.app.ui.AppViewModel
import com.belvalin.app.ui.LocalPipMode
import com.belvalin.app.ui.BelvaLinTheme
import com.belvalin.app.ui.PipHost

class MainActivity : ComponentActivity(), PipHost {

    private val vm: AppViewModel by viewModels()
    private val pipMode = mutableStateOf(false)

    override var pipAllowed: Boolean = false

    /**
     * PictureInPictureParams needs API 26, and the device may still lack the feature.
     */
    override fun supportsPip(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override fun enterPip(): Boolean {
        if (!supportsPip()) return false
        // Any exception from building params or switching mode becomes false, so callers get a
        // plain yes/no.
        return runCatching {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }.getOrDefault(false)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home or app switching only shrinks to PiP once the UI has set pipAllowed.
        if (pipAllowed) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrored into Compose state so screens reading LocalPipMode recompose on each change.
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
        vm.refreshIfDue()
    }
}
