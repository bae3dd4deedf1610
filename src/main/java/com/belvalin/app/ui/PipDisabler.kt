/*
 * DisposableEffect cleanup that sets pipAllowed to false on the host.
 */
package com.belvalin.app.ui

import androidx.compose.runtime.DisposableEffectResult

class PipDisabler(
    private val pipHost: PipHost?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null host, dispose does nothing.
        pipHost?.pipAllowed = false
    }
}
