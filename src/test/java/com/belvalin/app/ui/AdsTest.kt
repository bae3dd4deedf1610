/*
 * Tests how ads are served. It covers the app-start interstitial's countdown, skip and focus, the
 * home banner's HTML WebView and its impression event, and a pre-roll that shows once before the
 * player within the cooldown. It also checks weighted picking per placement and TapOnlyClient's
 * link rules. The helpers build the /api/ads JSON from units. The banner's loaded HTML is read
 * back through Robolectric's WebView shadow.
 */
package com.belvalin.app.ui

import android.net.Uri
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.descendants
import androidx.lifecycle.ViewModelProvider
import com.belvalin.app.AppTest
import com.belvalin.app.pressRemoteKey
import com.belvalin.app.data.AdsState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdsTest : AppTest() {
    /**
     * Image units default to weight 1, and their image URL points at the mock server.
     */
    private fun unit(id: Int, placement: String, weight: Int = 1) =
        """{"id":$id,"placement":"$placement","format":"image","image_url":"${server.url("/img/$id")}","weight":$weight}"""

    /**
     * A skip time of 2 seconds gives the "Skip in 2", "Skip in 1" countdown. The 300-second
     * minimum is far longer than any test runs.
     */
    private fun ads(vararg units: String) =
        """{"ad_free":false,"interstitial_min_seconds":300,"interstitial_skip_seconds":2,"units":[${units.joinToString(",")}]}"""

    /**
     * Unlike none-style checks, this waits up to 10 seconds for the text to go away.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * HTML units carry markup instead of an image URL, and they have no weight field.
     */
    private fun html(id: Int) = """{"id":$id,"placement":"home","format":"html","html":"<p>creative $id</p>"}"""

    @Test fun appStartAdCountsDownAndSkipsAndHomeBannerReportsImpression() {
        // Unit 1 is shown at app start, and unit 2 fills the home banner.
        answer("GET /api/ads", ads(unit(1, "app_start"), html(2)))
        launch()
        waitFor("Skip in 2")
        // Pressing a remote key leaves touch mode, so the later check that Skip is focused means
        // what it would on a TV.
        pressRemoteKey(scenario!!, KEYCODE_DPAD_DOWN)
        waitFor("Skip in 1")
        waitFor("Skip ›")
        compose.onNodeWithText("Skip ›").assertIsFocused()
        click("Skip ›")
        gone("Skip ›")
        waitFor("Sign out")
        // The impression is POSTed to the unit's own id, with a body that names the event type.
        compose.waitUntil(10_000) { requested("POST /api/ads/2/event").isNotEmpty() }
        assertEquals("""{"type":"impression"}""", requested("POST /api/ads/2/event").first().body.readUtf8())

        // A newly picked unit's creative replaces the old one in the banner's WebView.
        answer("GET /api/ads", ads(html(4)))
        // load is called directly so the served units change without relaunching the app.
        scenario!!.onActivity { runBlocking { ViewModelProvider(it)[AppViewModel::class.java].ads.load() } }
        compose.waitUntil(10_000) {
            var data = ""
            scenario!!.onActivity { a ->
                val web = (a.window.decorView as ViewGroup).descendants.filterIsInstance<WebView>().single()
                data = shadowOf(web).lastLoadDataWithBaseURL.data
            }
            "creative 4" in data
        }
    }

    @Test fun preRollShowsBeforeThePlayerOnceWithinTheCooldown() {
        answer("GET /api/ads", ads(unit(3, "pre_roll")))
        answer("GET /api/media", page(item(5, "Moon Film")))
        answer("GET /api/media/5", """{"data":${item(5, "Moon Film")}}""")
        launch()
        click("Moon Film")
        click("Play")
        waitFor("Skip in")
        // The player's controls are not on screen while the pre-roll is showing.
        assertTrue(compose.onAllNodesWithText("Back 10s").fetchSemanticsNodes().isEmpty())
        click("Skip ›")
        waitFor("Back 10s")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The second Play falls within the 300-second minimum, so no pre-roll is shown.
        click("Play")
        waitFor("Back 10s")
        assertTrue(compose.onAllNodesWithText("Skip", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun pickKeepsToItsPlacementAndGivesWeightZeroAChance() {
        app.settings.serverUrl = server.url("/").toString()
        // The weights are 0, 3 and 5 across two placements, and the detail unit must never be
        // returned by pick("home").
        answer("GET /api/ads", ads(unit(1, "home", 0), unit(2, "home", 3), unit(3, "detail", 5)))
        val state = AdsState(app.api, app.settings, MainScope())
        runBlocking { state.load() }
        // Over 200 picks, unit 1 appearing shows that weight 0 still gets picked, and 3 never
        // appears.
        assertEquals(setOf(1, 2), List(200) { state.pick("home")!!.id }.toSet())
    }

    @Test fun tapOnlyClientHandsOnOnlyTappedWebLinks() {
        val opened = mutableListOf<String>()
        val client = TapOnlyClient { opened += it }
        // An anonymous WebResourceRequest lets the test set hasGesture directly.
        fun go(url: String, gesture: Boolean) = client.shouldOverrideUrlLoading(WebView(app), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Every call returns true, so the WebView never navigates by itself. Only the tapped https
        // link reaches onOpen.
        assertTrue(go("https://a.example/x", false))
        // A tapped link with a non-http scheme is blocked too.
        assertTrue(go("intent://a.example/y", true))
        assertTrue(opened.isEmpty())
        assertTrue(go("https://a.example/z", true))
        assertEquals(listOf("https://a.example/z"), opened)
    }
}
