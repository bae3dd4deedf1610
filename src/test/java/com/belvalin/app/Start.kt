package com.belvalin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The app's start on this host, where Robolectric plays Android: it starts BelvaLinApp and
 * MainActivity as Android would, lets the app run, prints the text on the screen and saves
 * target/screen.png. -Dsteps="type Server address=http://127.0.0.1:8080; click Activate; wait Sign in; back; key DPAD_DOWN"
 * acts as the user's hands, printing the screen after each step.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp")
class Start {
    @get:Rule val compose = appComposeRule()

    @Test fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        show(scenario, "start")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = (step.split(' ', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore('=')))
                    .performTextReplacement(arg.substringAfter('='))
                "click" -> {
                    // Items further down a list are scrolled into view first, as a user would.
                    compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                        runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(arg)) }
                    }
                    compose.onNodeWithText(arg).performClick()
                }
                "wait" -> compose.waitUntil(15_000) { compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty() }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                // A remote's key: DPAD_UP, DPAD_CENTER, BACK, MEDIA_PLAY_PAUSE...
                "key" -> pressRemoteKey(scenario, KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                "sleep" -> settle(arg.toLong())
            }
            settle()
            show(scenario, step)
        }
    }

    /** Lets the app run for [ms]: its network calls in real time, its frames, delays and Android's clock on the test clock. */
    private fun settle(ms: Long = 2000) = repeat((ms / 100).toInt()) {
        compose.mainClock.advanceTimeBy(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100)
    }

    private fun show(scenario: ActivityScenario<MainActivity>, step: String) {
        println("== screen after: $step")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        // A toast is text on the screen too; each is printed once.
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        ShadowToast.reset()
        scenario.onActivity {
            val v = it.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text)?.map { it.text }
            ?: c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        // The focused control's texts are marked with ">".
        val mark = if (c.getOrNull(SemanticsProperties.Focused) == true) ">" else " "
        (texts + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }))
            .forEach { println(" $mark$it") }
        node.children.forEach { printTexts(it) }
    }
}
