package com.belvalin.app

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/**
 * The compose rule of the tests and the start: the app's composable coroutines (LaunchedEffect,
 * rememberCoroutineScope) resume on the main looper after a network call, as on a device.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(MainLooperDispatcher())

/** A remote's key, pressed and released; as on a device, a key takes the app out of touch mode first. */
fun pressRemoteKey(scenario: ActivityScenario<MainActivity>, code: Int) {
    scenario.onActivity { it.window.decorView.viewRootImpl.touchModeChanged(false) }
    ShadowLooper.idleMainLooper()
    scenario.onActivity { a -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, code)) } }
}

/**
 * Launches MainActivity as the app runs, against a MockWebServer on this machine whose answers each
 * test sets with [answer] ("GET /api/me" → body); unset routes answer 404.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = appComposeRule()
    val server = MockWebServer()
    private val answers = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val app: BelvaLinApp get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    fun answer(route: String, body: String, code: Int = 200) {
        answers[route] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun user(hasAccess: Boolean = true) =
        """{"user":{"id":1,"name":"Ann","email":"ann@example.com","has_access":$hasAccess}}"""

    fun page(vararg items: String, current: Int = 1, last: Int = 1) =
        """{"data":[${items.joinToString(",")}],"meta":{"current_page":$current,"last_page":$last}}"""

    fun item(id: Int, title: String, type: String = "video", url: String? = server.url("/f/$id").toString()) =
        """{"id":$id,"title":"$title","type":"$type","playback_url":${url?.let { "\"$it\"" }}}"""

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return answers["${request.method} ${request.requestUrl!!.encodedPath}"]
                    ?: MockResponse().setResponseCode(404).setBody("""{"error":"not_found","message":"Not found."}""")
            }
        }
        server.start()
        answer("GET /api/me", user())
        answer("GET /api/categories", """{"data":[]}""")
        answer("GET /api/media", page())
    }

    @After fun stopServer() {
        scenario?.close()
        // Runs what the closed screen left queued, so no stale frame waits into the next test.
        ShadowLooper.idleMainLooper()
        server.shutdown()
    }

    /** Starts the app pointed at [server]; [paired] and [signedIn] preset the tokens that pairing and sign-in store. */
    fun launch(paired: Boolean = true, signedIn: Boolean = true) {
        app.settings.serverUrl = server.url("/").toString()
        if (paired) app.settings.deviceToken = "dev-token"
        if (signedIn) app.settings.authToken = "sign-in-token"
        // Each test has a new Application, but AndroidViewModelFactory keeps the first one in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    fun requested(route: String) = requests.filter { "${it.method} ${it.requestUrl!!.encodedPath}" == route }
}
