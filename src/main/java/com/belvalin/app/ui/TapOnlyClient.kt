package com.belvalin.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient of an ad's WebView: every navigation is blocked, so a creative's own script
 * can't carry the ad away; only a tapped http(s) link is handed to [onOpen].
 */
internal class TapOnlyClient(
    private val onOpen: (String) -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        if (request.hasGesture() && (scheme == "http" || scheme == "https")) onOpen(request.url.toString())
        return true
    }

    // Android 5–6 call only this one, without gesture information, so everything is blocked.
    @Deprecated("Android 5\u20136")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = true
}
