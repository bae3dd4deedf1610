package com.belvalin.app.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for the ad page shown in a WebView. Calls from the page (`open`, `click`,
 * `close`) are forwarded to the given callbacks on the main thread.
 */
internal class AdBridge(
    private val onOpen: (url: String) -> Unit,
    private val onClick: () -> Unit,
    private val onClose: () -> Unit,
) {
    /**
     * Page calls arrive on a WebView background thread, so each one is posted here to run
     * callbacks on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    @JavascriptInterface fun open(url: String) { main.post { onOpen(url) } }
    @JavascriptInterface fun click() { main.post { onClick() } }
    @JavascriptInterface fun close() { main.post { onClose() } }
}
