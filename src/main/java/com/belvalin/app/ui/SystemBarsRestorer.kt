/*
 * DisposableEffect cleanup that shows the system bars again and puts back the activity's saved
 * screen orientation.
 */
package com.belvalin.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SystemBarsRestorer(
    private val insets: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val previousOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        insets?.show(WindowInsetsCompat.Type.systemBars())
        // A null previousOrientation falls back to SCREEN_ORIENTATION_UNSPECIFIED, which lets the
        // system choose; a null activity skips this step.
        activity?.requestedOrientation = previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
