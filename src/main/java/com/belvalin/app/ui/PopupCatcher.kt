package com.belvalin.app.ui

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Minimal WebViewClient: catches the first http(s) URL the WebView tries to load and
 * forwards it to [onOpen]. The WebView is then stopped and destroyed.
 */
internal class PopupCatcher(
    private val onOpen: (String) -> Unit,
) : WebViewClient() {
    private var done = false

    // Every load is blocked; only the first http(s) URL is handed on.
    private fun take(view: WebView, url: String?): Boolean {
        // The "http" prefix covers https too; once done is set, later URLs are still blocked but
        // not forwarded.
        if (!done && url != null && url.startsWith("http")) {
            done = true
            onOpen(url)
            view.stopLoading()
            // Destroy is posted so it runs after this callback returns.
            view.post { view.destroy() }
        }
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        take(view, request.url.toString())

    @Deprecated("Android 5\u20136")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        take(view, url)

    /**
     * Loads started by loadUrl do not reach shouldOverrideUrlLoading, so they are caught here.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        take(view, url)
    }
}
