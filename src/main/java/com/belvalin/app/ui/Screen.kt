package com.belvalin.app.ui

/** Top-level screen. */
sealed interface Screen {
    data object Loading : Screen
    data object Setup : Screen
    data object Login : Screen
    data object NoSubscription : Screen
    data object Home : Screen
    data class Maintenance(val message: String) : Screen
    data class Offline(val message: String) : Screen

    /** @param queue playable items in order; [index] is the one to start with. */
    data class Player(val queue: List<PlayItem>, val index: Int = 0) : Screen
    /**
     * Image and Pdf carry the same fields but are separate types, so a when over Screen tells them
     * apart.
     */
    data class Image(val title: String, val url: String) : Screen
    data class Pdf(val title: String, val url: String) : Screen
    data class Detail(val mediaId: Int, val title: String) : Screen
}
