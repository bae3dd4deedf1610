package com.belvalin.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * Key listener for the player: passes each key to [handleKey] together with the current
 * overlay and menu state, a callback that shows the overlay and one that hides it.
 */
class PlayerKeyListener(
    private val controller: PlayerController,
    private val overlayVisible: MutableState<Boolean>,
    private val menu: MutableState<Menu>,
    private val lastInteraction: MutableLongState,
) : (KeyEvent) -> Boolean {
    /**
     * State values are read on each call, so every key sees the current overlay and menu state.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleKey(
            event,
            controller,
            overlayVisible.value,
            menu.value,
            {
                overlayVisible.value = true
                // Showing the overlay also stamps lastInteraction, so each key that shows it
                // resets the time since the last interaction.
                lastInteraction.longValue = System.currentTimeMillis()
            },
            { overlayVisible.value = false },
        )
}
