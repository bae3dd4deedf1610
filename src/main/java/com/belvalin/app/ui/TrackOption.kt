package com.belvalin.app.ui

/** One selectable option with the action that applies it. */
data class TrackOption(val label: String, val selected: Boolean, val apply: () -> Unit)
