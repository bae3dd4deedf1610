package com.belvalin.app.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import com.belvalin.app.AppTest
import com.belvalin.app.data.AdsState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdsTest : AppTest() {
    private fun unit(id: Int, placement: String, weight: Int = 1) =
        """{"id":$id,"placement":"$placement","format":"image","image_url":"${server.url("/img/$id")}","weight":$weight}"""

    private fun ads(vararg units: String) =
        """{"ad_free":false,"interstitial_min_seconds":300,"interstitial_skip_seconds":2,"units":[${units.joinToString(",")}]}"""

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test fun appStartAdCountsDownAndSkipsAndHomeBannerReportsImpression() {
        answer("GET /api/ads", ads(unit(1, "app_start"), unit(2, "home")))
        launch()
        waitFor("Skip in 2")
        waitFor("Skip in 1")
        click("Skip ›")
        gone("Skip ›")
        waitFor("Sign out")
        compose.waitUntil(10_000) { requested("POST /api/ads/2/event").isNotEmpty() }
        assertEquals("""{"type":"impression"}""", requested("POST /api/ads/2/event").first().body.readUtf8())
    }

    @Test fun preRollShowsBeforeThePlayerOnceWithinTheCooldown() {
        answer("GET /api/ads", ads(unit(3, "pre_roll")))
        answer("GET /api/media", page(item(5, "Moon Film")))
        answer("GET /api/media/5", """{"data":${item(5, "Moon Film")}}""")
        launch()
        click("Moon Film")
        click("Play")
        waitFor("Skip in")
        assertTrue(compose.onAllNodesWithText("Back 10s").fetchSemanticsNodes().isEmpty())
        click("Skip ›")
        waitFor("Back 10s")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Play")
        waitFor("Back 10s")
        assertTrue(compose.onAllNodesWithText("Skip", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun pickKeepsToItsPlacementAndGivesWeightZeroAChance() {
        app.settings.serverUrl = server.url("/").toString()
        answer("GET /api/ads", ads(unit(1, "home", 0), unit(2, "home", 3), unit(3, "detail", 5)))
        val state = AdsState(app.api, app.settings, MainScope())
        runBlocking { state.load() }
        assertEquals(setOf(1, 2), List(200) { state.pick("home")!!.id }.toSet())
    }

    @Test fun tapOnlyClientHandsOnOnlyTappedWebLinks() {
        val opened = mutableListOf<String>()
        val client = TapOnlyClient { opened += it }
        fun go(url: String, gesture: Boolean) = client.shouldOverrideUrlLoading(WebView(app), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(go("https://a.example/x", false))
        assertTrue(go("intent://a.example/y", true))
        assertTrue(opened.isEmpty())
        assertTrue(go("https://a.example/z", true))
        assertEquals(listOf("https://a.example/z"), opened)
    }
}
