/*
 * Shows ad units as banners or as a full-screen interstitial. Both go through AdContent, which
 * draws image creatives with AsyncImage and HTML creatives in a WebView. For HTML, adDocument
 * builds a page from a context JSON plus a shared script, and a JavaScript bridge sends open,
 * click and close calls back into Compose callbacks. Impressions are reported when a banner's unit
 * id changes or once per interstitial. Clicks are reported before the URL goes to openInBrowser,
 * which only launches http and https links.
 */
package com.belvalin.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.belvalin.app.BuildConfig
import com.belvalin.app.data.AdUnitDto
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Picks the ad unit currently serving the given placement. */
@Composable
fun rememberAd(vm: AppViewModel, placement: String): AdUnitDto? {
    // Reading the ads data and using it as a remember key makes pick run again when that data
    // changes, not only when the placement does.
    val adsState = vm.ads.data
    return remember(placement, adsState) { vm.ads.pick(placement) }
}

/** Banner slot; reports an impression whenever the shown unit changes. */
@Composable
fun AdBanner(vm: AppViewModel, unit: AdUnitDto, modifier: Modifier = Modifier) {
    // Keyed on unit.id, so recomposing with the same unit does not report again, while swapping in
    // a different unit reports one more impression.
    LaunchedEffect(unit.id) { vm.ads.report(unit, "impression") }
    Box(modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))) {
        AdContent(vm, unit, fullScreen = false, onClose = {})
        if (unit.sponsored) AdLabel(Modifier.align(Alignment.TopStart))
    }
}

/** Full-screen interstitial with a countdown skip button (server-controlled). */
@Composable
fun InterstitialOverlay(vm: AppViewModel, ad: Interstitial) {
    val unit = ad.unit
    // Keyed by the interstitial so the countdown restarts per ad.
    val seconds = remember(ad) {
        // The server value is clamped to 0..60: 90 becomes 60, and -5 becomes 0, which shows Skip
        // at once and lets Back close the ad immediately.
        mutableIntStateOf(vm.ads.data.interstitialSkipSeconds.coerceIn(0, 60))
    }
    val focus = remember { FocusRequester() }
    LaunchedEffect(ad) {
        vm.ads.report(unit, "impression")
        // The loop ticks once a second. LaunchedEffect cancels it when the ad changes or the
        // overlay leaves composition, so a stale countdown never keeps running.
        while (seconds.intValue > 0) {
            delay(1000)
            seconds.intValue -= 1
        }
        // Skip is composed only after seconds reaches 0, so the request waits a frame for it to
        // attach; runCatching keeps a missing requester from failing the effect.
        withFrameNanos { }
        runCatching { focus.requestFocus() } // D-pad can reach Skip once tappable
    }
    // Back is ignored until the countdown completes.
    BackHandler { if (seconds.intValue <= 0) vm.closeInterstitial() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Passing closeInterstitial lets an HTML creative's close call end the overlay; banners
        // pass a no-op instead.
        AdContent(vm, unit, fullScreen = true, onClose = { vm.closeInterstitial() })
        if (unit.sponsored) AdLabel(Modifier.align(Alignment.TopStart).padding(12.dp))
        Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            if (seconds.intValue > 0) {
                Text(
                    "Skip in ${seconds.intValue}",
                    color = Color.White,
                    modifier = Modifier
                        .background(Color(0xAA000000), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            } else {
                // This is the requester the effect focuses once the countdown ends.
                PrimaryButton("Skip ›", { vm.closeInterstitial() }, Modifier.focusRequester(focus))
            }
        }
    }
}

@Composable
private fun AdLabel(modifier: Modifier) {
    // The small "Ad" badge, drawn only for units marked sponsored.
    Text(
        "Ad",
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier
            .padding(4.dp)
            .background(Color(0x99000000), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** Image creatives render natively; HTML creatives load in a WebView. */
@Composable
private fun AdContent(vm: AppViewModel, dto: AdUnitDto, fullScreen: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current

    // The click is reported before the browser call, so it is counted even if openInBrowser
    // rejects the scheme or no browser exists.
    fun open(url: String) {
        vm.ads.report(dto, "click")
        openInBrowser(context, url)
    }

    // Only the exact value "html" selects the WebView; any other format, including null, takes the
    // image path.
    if (dto.format == "html") {
        AdWebView(
            vm, dto, fullScreen,
            onOpen = { url -> open(url) },
            onClick = { vm.ads.report(dto, "click") },
            onClose = onClose,
            modifier = if (fullScreen) Modifier.fillMaxSize()
            else Modifier.fillMaxWidth().height((dto.height ?: 100).dp),
        )
    } else {
        AsyncImage(
            model = dto.imageUrl,
            contentDescription = "Advertisement",
            contentScale = if (fullScreen) ContentScale.Fit else ContentScale.FillWidth,
            modifier = (if (fullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                .then(dto.clickUrl?.let {
                    Modifier
                        .focusHighlight(RoundedCornerShape(8.dp))
                        .clickable { open(it) }
                } ?: Modifier),
        )
    }
}

@Suppress("SetJavaScriptEnabled")
@Composable
private fun AdWebView(
    vm: AppViewModel,
    dto: AdUnitDto,
    fullScreen: Boolean,
    onOpen: (String) -> Unit,
    onClick: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Context JSON in, three-call bridge out.
    val adsState = vm.ads.data
    // The page is rebuilt when the unit id or the ads data change. fullScreen is not a key, so the
    // same unit keeps its first overflow setting.
    val document = remember(dto.id, adsState) { adDocument(vm, dto, fullScreen) }
    val baseUrl = vm.settings.serverUrl + "/"
    // The factory runs once, so the bridge and clients read these updated states to always call
    // the latest lambdas passed in.
    val openState by rememberUpdatedState(onOpen)
    val clickState by rememberUpdatedState(onClick)
    val closeState by rememberUpdatedState(onClose)
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            try {
                WebView(ctx).apply {
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = true
                settings.mixedContentMode =
                    android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // window.open plumbing: opening a tab opens the system browser.
                settings.setSupportMultipleWindows(true)
                // The name "BelvaLinNative" must match the calls made by the window.BelvaLin
                // bootstrap in adDocument.
                addJavascriptInterface(
                    AdBridge(
                        { url -> openState(url) },
                        { clickState() },
                        { closeState() },
                    ),
                    "BelvaLinNative",
                )
                // Receives openState as its URL handler, so links it passes on reach the browser
                // path.
                webViewClient = TapOnlyClient { openState(it) }
                webChromeClient = object : WebChromeClient() {
                    override fun onCreateWindow(
                        view: WebView,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message,
                    ): Boolean {
                        // Returning false declines the new window, so script-driven window.open
                        // calls without a user gesture open nothing.
                        if (!isUserGesture) return false // never from a creative's own script
                        // The throwaway WebView is handed back through the transport so the
                        // popup's first navigation reaches PopupCatcher. It is never added to the
                        // layout.
                        val catcher = WebView(view.context)
                        catcher.webViewClient = PopupCatcher { url -> openState(url) }
                        val transport = resultMsg.obj as WebView.WebViewTransport
                        transport.webView = catcher
                        resultMsg.sendToTarget()
                        return true
                    }
                }
                // Using the server URL as the base makes relative URLs in the creative resolve
                // against the server.
                loadDataWithBaseURL(baseUrl, document, "text/html", "utf-8", null)
                // The tag records the loaded page so update can tell whether a reload is needed.
                tag = document
                }
            } catch (_: Throwable) {
                // WebView unavailable: render an empty placeholder rather than crash.
                View(ctx)
            }
        },
        // A new document (another unit picked for the slot) is loaded into the same WebView.
        update = { view ->
            if (view.tag != document) (view as? WebView)?.run {
                // A reload happens only when the new document string differs from the tagged one,
                // so ordinary recompositions do not restart the creative.
                loadDataWithBaseURL(baseUrl, document, "text/html", "utf-8", null)
                tag = document
            }
        },
        onRelease = { view -> (view as? WebView)?.destroy() },
    )
}

/**
 * Builds the full HTML page: a context object exposed as window.BelvaLin.context, the three bridge
 * methods, the shared script, then the unit's markup as the body.
 */
private fun adDocument(vm: AppViewModel, unit: AdUnitDto, fullScreen: Boolean): String {
    val context = buildJsonObject {
        put("ad_id", unit.id)
        put("placement", unit.placement)
        put("platform", if (vm.isTv) "android-tv" else "android")
        put("app_version", BuildConfig.VERSION_NAME)
        put("ad_free", vm.ads.data.adFree)
        put("extra", vm.ads.data.extra)
    }
    // Escape "</" so a payload can't terminate the script block.
    val contextJson = context.toString().replace("</", "<\\/")
    // Full-screen creatives can scroll; banners clip anything taller than their fixed height.
    val overflow = if (fullScreen) "auto" else "hidden"
    // The shared script is placed after the bootstrap, so it can already use window.BelvaLin when
    // it runs.
    val script = vm.ads.data.script
    // A null html field leaves the body empty.
    return """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:transparent;color:#e8ebf1;font-family:sans-serif;overflow:$overflow}img,video,iframe{max-width:100%}</style>
<script>window.BelvaLin={context:$contextJson,open:function(u){BelvaLinNative.open(String(u))},click:function(){BelvaLinNative.click()},close:function(){BelvaLinNative.close()}};</script>
$script
</head><body>${unit.html ?: ""}</body></html>"""
}

/** Opens a creative click-through only for web URLs, into the system browser. */
fun openInBrowser(context: Context, url: String) {
    val target = Uri.parse(url)
    // Any other scheme is dropped silently, and so is a relative URL, whose scheme is null.
    if (target.scheme != "http" && target.scheme != "https") return
    try {
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // The URL is shown in the toast so the user can still see where the ad pointed.
        Toast.makeText(context, "No web browser on this device.\n$url", Toast.LENGTH_LONG).show()
    }
}
