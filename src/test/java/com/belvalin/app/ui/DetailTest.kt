/*
 * Drives the media detail screen against canned server replies: a video whose detail load fails
 * and is retried, an m3u channel list narrowed by a text filter before it plays, and an image, a
 * PDF and an epub that open in a viewer, an in-app reader or another app. Each test sets replies
 * with answer, launches, clicks through the UI, then checks both what the screen shows and which
 * requests the server saw. The helpers poll the Compose tree until a node appears or goes, so each
 * step waits only as long as it needs.
 */
package com.belvalin.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.belvalin.app.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DetailTest : AppTest() {
    /**
     * Builds a detail reply around an item's JSON. entries is spliced raw inside the brackets, so
     * callers pass comma-joined objects, and the empty default gives "entries":[].
     */
    private fun detail(item: String, entries: String = "") = """{"data":$item,"entries":[$entries]}"""

    /**
     * Polls for up to 10 s until no node carries the text, which confirms a screen was left. It
     * also passes at once if the text never showed.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Scrolls the screen's list to [text] and clicks it. */
    private fun pick(text: String) {
        // performScrollToNode throws while the list is still loading or lacks the row, so the
        // throw is caught and the scroll is tried again until it succeeds or 10 s pass.
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        click(text)
    }

    /** A real one-page PDF with a line of text, its cross-reference table included. */
    private fun onePagePdf(): String {
        // A content stream that draws one line with font F1. Its character count becomes the
        // /Length below, which matches the byte count only because the text is plain ASCII.
        val text = "BT /F1 18 Tf 20 40 Td (Page one) Tj ET"
        // Objects 1 to 5 are the catalog, page tree, page, content stream and font. Numbers come
        // from list position, so the n 0 R references depend on this order.
        val objs = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length ${text.length}>>\nstream\n$text\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>")
        val pdf = StringBuilder("%PDF-1.4\n")
        // Takes each object's byte offset before appending it. This equals the StringBuilder
        // length because every character is one byte. Object 1 starts at 9, the length of the
        // header line.
        val offsets = objs.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        // The table holds the free entry for object 0 plus one entry per object, which gives a
        // count of 6.
        pdf.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        // startxref gives the offset of the xref keyword, which was taken before the table was
        // written.
        return "${pdf}trailer\n<</Size ${objs.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n"
    }

    @Test fun videoPlaysAndFailedLoadRetries() {
        answer("GET /api/media", page(item(5, "Moon Film")))
        // The first detail request fails with a 500, and the reply's message is what the screen
        // shows.
        answer("GET /api/media/5", """{"error":"boom","message":"Detail broke."}""", 500)
        launch()
        click("Moon Film")
        waitFor("Detail broke.")
        // The reply is swapped before Retry so that the second load succeeds. The final assert
        // counts both detail requests.
        answer("GET /api/media/5", detail(item(5, "Moon Film")))
        click("Retry")
        click("Play")
        // Back 10s and Settings appear only on the player overlay, so seeing them shows that
        // playback opened.
        waitFor("Back 10s")
        waitFor("Settings")
        assertEquals(2, requested("GET /api/media/5").size)
    }

    @Test fun channelFilterNarrowsRowsAndPlaysTheShownOnes() {
        // Every channel points at the same URL and only the titles differ: 12 channels,
        // alternating News n and Sport n.
        val url = server.url("/f/c").toString()
        val channels = (1..6).flatMap { listOf("News $it", "Sport $it") }
            .joinToString(",") { """{"title":"$it","url":"$url"}""" }
        answer("GET /api/media", page(item(7, "TV List", "m3u")))
        answer("GET /api/media/7", detail(item(7, "TV List", "m3u"), channels))
        launch()
        click("TV List")
        waitFor("Channels (12)")
        // Lower-case "sport" must still keep the Sport rows, as the pick below needs.
        compose.onNodeWithText("Filter channels").performTextInput("sport")
        // Scrolling to a News row has to fail, which shows those rows were removed from the list
        // rather than just scrolled out of view.
        assertTrue(runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("News 1")) }.isFailure)
        pick("Sport 3")
        waitFor("Back 10s")
        compose.onNodeWithText("Sport 3").assertExists()
        var vm: AppViewModel? = null
        // Reads the activity's AppViewModel so the player's queue can be checked directly.
        scenario!!.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[AppViewModel::class.java] }
        val player = vm!!.current as Screen.Player
        // The queue holds only the six filtered channels. Sport 3 sits at index 2 here, though it
        // was at index 5 in the full list.
        assertEquals((1..6).map { "Sport $it" }, player.queue.map { it.title })
        assertEquals(2, player.index)
    }

    @Test fun imageViewsPdfDownloadsAndOtherBooksOpenElsewhere() {
        // This book has no mime_type and its URL ends in .pdf, while the epub declares its type.
        // The first is expected to read in-app and the second to go to another app.
        val pdf = """{"id":2,"title":"Pdf Book","type":"book","playback_url":"${server.url("/f/a.pdf")}"}"""
        val epub = """{"id":3,"title":"Epub Book","type":"book","mime_type":"application/epub+zip","playback_url":"${server.url("/f/b.epub")}"}"""
        answer("GET /api/media", page(item(1, "Sky Pic", "image"), pdf, epub))
        answer("GET /api/media/1", detail(item(1, "Sky Pic", "image")))
        answer("GET /api/media/2", detail(pdf))
        answer("GET /api/media/3", detail(epub))
        answer("GET /f/b.epub", "epub-bytes")
        launch()
        click("Sky Pic")
        click("View")
        // The image is found by a content description equal to its title, and the View button must
        // then be gone.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("Sky Pic").assertExists() }.isSuccess }
        gone("View")
        // The first Back returns from the image to its detail, and the second returns to the list.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("View")
        compose.onNodeWithContentDescription("Back").performClick()

        // No reply is set for /f/a.pdf yet, so the first download gets a 404 and its error shows.
        pick("Pdf Book")
        click("Read")
        waitFor("Download failed (HTTP 404).")
        answer("GET /f/a.pdf", onePagePdf())
        click("Retry")
        // Waits for the downloading label to go before looking for the rendered page.
        gone("Downloading…")
        // PdfRenderer runs on the stand-in PDF engine (stubs/pdf), which draws the page.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("Page 1").assertExists() }.isSuccess }
        assertTrue(compose.onAllNodesWithText("Download failed", substring = true).fetchSemanticsNodes().isEmpty())
        // There are two requests, the 404 and the retry, so Retry fetched the file again.
        assertEquals(2, requested("GET /f/a.pdf").size)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()

        pick("Epub Book")
        click("Read")
        // The epub opens in another app, so the test waits until Robolectric records a started
        // activity.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The book is shared as a content URI under the cache, and the file holds the server's
        // bytes, so it was downloaded before the hand-off.
        assertEquals("content://com.belvalin.app.files/cache/b.epub", intent.data.toString())
        assertEquals("epub-bytes", File(app.cacheDir, "b.epub").readText())
    }
}
