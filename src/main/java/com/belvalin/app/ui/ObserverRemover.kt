/*
 * Compose DisposableEffect cleanup that detaches a lifecycle observer from its owner.
 */
package com.belvalin.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemover(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Reads the owner's lifecycle at dispose time and removes this same observer instance.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
