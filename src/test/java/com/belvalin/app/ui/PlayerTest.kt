/*
 * Exercises the player screen at 1280x720 dp. The tests cover a channel queue that advances, wraps
 * with Next and Previous and changes speed; a failing HLS URL that is retried until its error
 * shows and is reported; the settings sheet driven by remote keys; and handleKey called directly
 * against a PlayerController. Before each test, a wrapped dispatcher serves a silent WAV for
 * /a.wav and hands every other request to the existing one, so audio plays from the local server.
 * The overlay hides itself, so steps that need it go through onOverlay, which taps the screen to
 * bring it back.
 */
package com.belvalin.app.ui

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_NEXT
import android.view.KeyEvent.KEYCODE_MEDIA_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import com.belvalin.app.AppTest
import com.belvalin.app.pressRemoteKey
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@Config(qualifiers = "w1280dp-h720dp")
class PlayerTest : AppTest() {
    // 2.5 s of silent PCM, 16-bit mono 8 kHz, behind a 44-byte WAV header.
    private val wav = ByteBuffer.allocate(44 + 40_000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is the file length less the 8 bytes of tag and size: 44 + 40000 - 8 = 36 +
        // 40000.
        put("RIFF".toByteArray()); putInt(36 + 40_000); put("WAVEfmt ".toByteArray())
        // The fmt chunk is 16 bytes: PCM format 1, one channel, 8000 samples/s, a byte rate of
        // 8000 × 2 = 16000, block align 2 and 16 bits per sample. So 40000 data bytes last 2.5 s.
        putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16_000); putShort(2); putShort(16)
        // The data bytes are left at zero from allocate, which is silence in 16-bit PCM.
        put("data".toByteArray()); putInt(40_000)
    }.array()

    @Before fun serveAudio() {
        // Keeps the existing dispatcher so that every other path still gets its canned reply.
        val base = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            // Only the /a.wav path is answered here, whatever its query. The request is added to
            // requests by hand so that requested("GET /a.wav") can see it.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl!!.encodedPath != "/a.wav") base.dispatch(request)
                else MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav))
                    .also { requests += request }
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text] on the overlay, tapping the screen to bring the overlay back whenever it has hidden. */
    private fun onOverlay(text: String, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        // Settings shows only while the overlay is up, so when it is missing the root is tapped.
        if (!shown("Settings")) compose.onRoot().performTouchInput { click() }
        shown(text)
    }

    private fun tap(text: String) {
        onOverlay(text)
        compose.onNodeWithText(text).performClick()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun chosenChannelPlaysNextAndPreviousWrapAndSpeedChanges() {
        val a = server.url("/a.wav")
        answer("GET /api/media", page(item(5, "Radio", "m3u", null)))
        // Three channels share the WAV with different queries, so the request path tells which one
        // played.
        answer("GET /api/media/5", """{"data":${item(5, "Radio", "m3u", null)},"entries":[
            {"title":"Ch One","url":"$a?1"},{"title":"Ch Two","url":"$a?2"},{"title":"Ch Three","url":"$a?3"}]}""")
        launch()
        click("Radio")
        click("Ch Two")
        // Robolectric's AudioTrack counts all it is given as played, so Ch Two plays to its end at
        // once and the queue goes on to Ch Three: "Pause" shows only for moments.
        onOverlay("Ch Three", 20_000)
        // The first /a.wav request carried ?2, so the chosen channel played first.
        assertEquals("/a.wav?2", requested("GET /a.wav").first().path)
        // The screen's key listener pauses, so the items below stay put.
        compose.onRoot().performKeyInput { pressKey(Key.MediaPause) }
        // Next from the last channel wraps to Ch One, and Previous from Ch One wraps back to Ch
        // Three.
        tap("Next"); onOverlay("Ch One")
        tap("Previous"); onOverlay("Ch Three")
        tap("Settings")
        click("Speed")
        click("1.5x")
        // The chosen speed is marked by a Selected content description on the node that also has
        // the 1.5x text.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("1.5x") and hasContentDescription("Selected")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun failingUrlIsRetriedThenTheErrorShowsAndIsReported() {
        answer("GET /api/media", page(item(7, "Broken", "hls")))
        answer("GET /api/media/7", """{"data":${item(7, "Broken", "hls")}}""")
        launch()
        click("Broken")
        click("Play")
        // The retries wait on the paused main looper's clock: let it run.
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.onAllNodesWithText("This stream isn't available right now.").fetchSemanticsNodes().isNotEmpty()
        }
        // ExoPlayer's loader tries a 404 four times; the first try and the controller's two retries make 12.
        val tries = requested("GET /f/7").size
        assertEquals(12, tries)
        // The report is a POST that can arrive after the message shows, so it is polled for.
        compose.waitUntil(5_000) { requested("POST /api/media/7/playback-error").isNotEmpty() }
        click("Retry") // the player's own Retry prepares again
        // Any request beyond the counted ones shows that Retry started loading again.
        compose.waitUntil(10_000) { requested("GET /f/7").size > tries }
    }

    @Test fun settingsSheetFollowsTheRemote() {
        val a = server.url("/a.wav").toString()
        answer("GET /api/media", page(item(5, "Tone", "audio", a)))
        answer("GET /api/media/5", """{"data":${item(5, "Tone", "audio", a)}}""")
        launch()
        click("Tone")
        click("Listen")
        // Puts the window in touch mode before the tap, as a touch user would.
        scenario!!.onActivity { it.window.decorView.viewRootImpl.touchModeChanged(true) }
        tap("Settings") // touched, the sheet opens with no row focused
        // Waits for idle before each key so that focus changes from the previous key have settled.
        fun press(vararg codes: Int) = codes.forEach {
            compose.waitForIdle()
            pressRemoteKey(scenario!!, it)
        }
        press(KEYCODE_DPAD_DOWN) // into the rows, on Quality
        // Center opens the Speed row, whose options include Normal.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER) // Audio, Speed
        waitFor("Normal")
        // The first Back returns from Speed to the Settings panel, and the second closes the
        // sheet.
        press(KEYCODE_BACK)
        waitFor("Quality") // the Settings panel
        press(KEYCODE_BACK)
        compose.waitUntil(5_000) { !shown("Quality") }
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN) // the overlay, then its Play/Pause
        // Focus is on the play toggle, whichever label it shows at that moment.
        compose.onNode(hasText("Play") or hasText("Pause")).assertIsFocused()
    }

    @Test fun handleKeyActsPerKeyGroup() {
        // The controller is built directly with an empty callback and no screen. The finally block
        // releases it.
        val c = PlayerController(app) {}
        try {
            // Three items, starting at index 2 (the last), so Next can be seen to wrap to 0.
            c.load(List(3) { PlayItem("T$it", server.url("/a.wav").toString(), "video") }, 2)
            // Paused so that the checks start with playWhenReady false.
            c.player.pause()
            var shown = 0
            var hidden = 0
            // Calls handleKey with a framework key event, the overlay's visibility, Menu.Root, and
            // counters for the show and hide callbacks.
            fun key(code: Int, visible: Boolean, action: Int = ACTION_DOWN) =
                handleKey(KeyEvent(android.view.KeyEvent(action, code)), c, visible, Menu.Root, { shown++ }, { hidden++ })

            // Center while the overlay is hidden shows the overlay and is consumed without
            // starting play.
            assertTrue(key(KEYCODE_DPAD_CENTER, false))
            assertEquals(1, shown)
            assertFalse(c.player.playWhenReady)
            // With the overlay visible, Center toggles play. The key-up is not consumed and
            // changes nothing.
            assertTrue(key(KEYCODE_DPAD_CENTER, true))
            assertTrue(c.player.playWhenReady)
            assertFalse(key(KEYCODE_DPAD_CENTER, true, ACTION_UP))
            assertTrue(c.player.playWhenReady)

            // Two Right presses, the first hidden and the second visible, together reach 20,000
            // ms. Left then Rewind bring the position back to 0.
            key(KEYCODE_DPAD_RIGHT, false)
            key(KEYCODE_DPAD_RIGHT, true)
            assertEquals(20_000L, c.player.currentPosition)
            key(KEYCODE_DPAD_LEFT, true)
            key(KEYCODE_MEDIA_REWIND, true)
            assertEquals(0L, c.player.currentPosition)

            shown = 0
            // Up while hidden is consumed. Up while visible is not consumed, so focus can move
            // over the overlay, yet both calls hit the show callback, which is why the count is 2.
            assertTrue(key(KEYCODE_DPAD_UP, false))
            assertFalse(key(KEYCODE_DPAD_UP, true)) // left to move focus over the overlay
            assertEquals(2, shown)

            key(KEYCODE_MEDIA_PAUSE, true)
            assertFalse(c.player.playWhenReady)
            key(KEYCODE_MEDIA_PLAY_PAUSE, true)
            assertTrue(c.player.playWhenReady)
            // Next from index 2 wraps to 0, and Previous from 0 wraps back to 2.
            key(KEYCODE_MEDIA_NEXT, true)
            assertEquals(0, c.player.currentMediaItemIndex)
            key(KEYCODE_MEDIA_PREVIOUS, true)
            assertEquals(2, c.player.currentMediaItemIndex)

            // Back hides a visible overlay and is consumed. With the overlay hidden, Back passes
            // through and hide is not called.
            assertTrue(key(KEYCODE_BACK, true))
            assertEquals(1, hidden)
            assertFalse(key(KEYCODE_BACK, false))
            assertEquals(1, hidden)

            // Loading an empty list leaves no current item.
            c.load(emptyList(), 0)
            assertEquals(null, c.current)
        } finally {
            // Frees the player even when an assert has failed.
            c.release()
            // Runs the snapshot dispatch these state writes posted; left queued, it stalls the next test's Compose.
            ShadowLooper.idleMainLooper()
        }
    }
}
