/*
 * Covers the home screen's catalogue grid: more items paged in on scroll, type and search filters
 * sent to the server as query parameters, an error with Retry, and the update check and sign-out
 * reached from the same screen. Each test sets the /api/media reply, acts on the UI, then reads
 * back the query parameters the server recorded.
 */
package com.belvalin.app.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import com.belvalin.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    /**
     * The grid is the node that supports scrolling to an index.
     */
    private val grid get() = compose.onNode(hasScrollToIndexAction())
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Gives one query parameter from each catalogue request, in order. An entry is null where that
     * request lacked the parameter.
     */
    private fun media(name: String) = requested("GET /api/media").map { it.requestUrl!!.queryParameter(name) }

    @Test fun homeListsPagesAndOpensDetail() {
        // Eight items on page 1 of 2, so reaching the end should ask for page 2.
        answer("GET /api/media", page(*Array(8) { item(it + 1, "Show ${it + 1}") }, last = 2))
        launch()
        waitFor("Show 1")
        answer("GET /api/media", page(item(9, "Show 9"), current = 2, last = 2))
        answer("GET /api/media/9", """{"data":{"id":9,"title":"Show 9","type":"video","description":"Ninth show"}}""")
        // Key 8 is the last loaded item. Key 9 exists only after page 2 arrives, so that scroll is
        // retried until it succeeds.
        grid.performScrollToKey(8)
        compose.waitUntil { runCatching { grid.performScrollToKey(9) }.isSuccess }
        click("Show 9")
        waitFor("Ninth show")
        // Exactly two page requests means page 2 was fetched once.
        assertEquals(listOf("1", "2"), media("page"))
    }

    @Test fun filtersAskTheServerAndErrorsRetry() {
        answer("GET /api/media", page(item(1, "Alpha")))
        launch()
        waitFor("Alpha")
        answer("GET /api/media", page(item(2, "Clip")))
        click("Videos")
        waitFor("Clip")
        assertFalse(shown("Alpha"))
        // The Videos chip reaches the server as type=video.
        assertEquals("video", media("type").last())

        answer("GET /api/media", page(item(3, "News")))
        compose.onNodeWithText("Search").performTextInput("news")
        compose.onNodeWithText("Search").performImeAction()
        waitFor("News")
        assertFalse(shown("Clip"))
        assertEquals("news", media("search").last())

        // A 500 on switching back to All shows the server's own message.
        answer("GET /api/media", """{"error":"server_error","message":"Catalogue unavailable."}""", 500)
        click("All")
        waitFor("Catalogue unavailable.")
        answer("GET /api/media", page(item(1, "Alpha")))
        click("Retry")
        waitFor("Alpha")
        assertFalse(shown("Catalogue unavailable."))
    }

    @Test fun checkForUpdatesThenSignOut() {
        answer("GET /api/app/latest", """{"update_available":false}""")
        answer("POST /api/logout", "{}")
        launch()
        waitFor("Check for updates")
        click("Check for updates")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "You have the latest version (1.2.0)." }
        click("Sign out")
        waitFor("Sign in")
        // Logout sent the stored token as a bearer header, and afterwards that token is cleared.
        assertEquals("Bearer sign-in-token", requested("POST /api/logout").single().getHeader("Authorization"))
        assertNull(app.settings.authToken)
    }
}
