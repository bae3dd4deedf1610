/*
 * Compose DisposableEffect cleanup that releases the player controller when disposed.
 */
package com.belvalin.app.ui

import androidx.compose.runtime.DisposableEffectResult

class ControllerDisposer(
    private val controller: PlayerController,
) : DisposableEffectResult {
    override fun dispose() = controller.release()
}
