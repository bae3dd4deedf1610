/*
 * Follows the app shell from a fresh start: pairing with an activation code, sign-in and
 * registration with their errors, an account without a subscription, and recovery when the server
 * cannot be reached. The tests read app.settings to see which device and auth tokens were stored
 * or cleared at each step, and they read recorded request bodies to see what was sent.
 */
package com.belvalin.app.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.belvalin.app.AppTest
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest : AppTest() {
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Drops the opening brace of user()'s JSON so a token field can go first: {...} becomes
     * {"token":"t2",...}.
     */
    private fun auth(hasAccess: Boolean) = """{"token":"t2",${user(hasAccess).drop(1)}"""

    @Test fun freshInstallOpensSetupAndPairingLeadsToLogin() {
        answer("POST /api/activate", """{"error":"invalid_code","message":"That code is not valid."}""", 422)
        launch(paired = false, signedIn = false)
        waitFor("Activation code")
        // The code is typed padded and in lower case. The body check below shows it was sent
        // trimmed and upper-cased as AB12.
        type("Activation code", " ab12 ")
        click("Activate")
        waitFor("That code is not valid.")
        assertTrue(shown("Set up this device"))
        // A failed activation stores no device token.
        assertNull(app.settings.deviceToken)

        // With registration_enabled false, the sign-in screen offers no Create account, as the
        // assert below checks.
        answer("POST /api/activate", """{"device_token":"d1","registration_enabled":false}""")
        click("Activate")
        waitFor("Sign in")
        assertEquals("d1", app.settings.deviceToken)
        assertEquals(true, requested("POST /api/activate").last().body.readUtf8().contains("\"code\":\"AB12\""))
        assertFalse(shown("Create account"))

        answer("POST /api/login", """{"error":"invalid_credentials","message":"Wrong email or password."}""", 401)
        type("Email", "ann@example.com")
        type("Password", "secret")
        click("Sign in")
        waitFor("Wrong email or password.")
        answer("POST /api/login", auth(true))
        click("Sign in")
        // Check for updates appears on the home screen, so seeing it shows sign-in reached home.
        waitFor("Check for updates")
        assertEquals("t2", app.settings.authToken)
        assertTrue(requested("POST /api/login").last().body.readUtf8().contains("\"password\":\"secret\""))
    }

    @Test fun registeringSignsInAndNoSubscriptionSignsOut() {
        // auth(false) signs in a user with no subscription, so the app stops on the
        // no-subscription screen.
        answer("POST /api/register", auth(false))
        answer("POST /api/logout", "{}")
        launch(signedIn = false)
        click("Create account")
        type("Name", "Ann")
        type("Email", "ann@example.com")
        type("Password", "secret")
        click("Register")
        waitFor("Ann has no active subscription.")
        assertEquals("t2", app.settings.authToken)
        click("Sign out")
        waitFor("Sign in")
        assertNull(app.settings.authToken)
        // Changing server clears the device token and returns to activation.
        click("Use a different server")
        waitFor("Activation code")
        assertNull(app.settings.deviceToken)
    }

    @Test fun unreachableServerGivesOfflineRetryRoutesOnAndBackPops() {
        // The port is kept so that a new server can start on it later. Shutting this one down
        // leaves the app with no server to reach.
        val port = server.port
        server.shutdown()
        launch()
        waitFor("Can't reach the server")
        answer("GET /api/me", user(hasAccess = false))
        answer("GET /api/media", page(item(1, "Alpha")))
        // The new server uses the same port and dispatcher, so the replies set just above apply to
        // it.
        val up = MockWebServer().apply { dispatcher = server.dispatcher; start(port) }
        try {
            click("Retry")
            waitFor("has no active subscription")
            // Switching the reply to user() makes Refresh lead past the no-subscription screen to
            // the list.
            answer("GET /api/me", user())
            click("Refresh")
            click("Alpha")
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
            // System back from the detail screen must pop to home. After that no back callback is
            // enabled, so a further back goes to the activity's default handling.
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Check for updates")
            scenario!!.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
        } finally {
            up.shutdown()
        }
    }
}
