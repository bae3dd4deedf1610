/*
 * Tests the data layer against AppTest's mock server. It covers switching to a backup server, how
 * HTTP and connection failures become ApiResult.Err, refusal of a remote config that is not signed
 * by the app's key, the update dialog driven by /api/app/latest, and the resumable download with
 * the updater's checks on the file. Some tests call app.api directly inside runBlocking. Others
 * launch MainActivity and read the screen.
 */
package com.belvalin.app.data

import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.belvalin.app.AppTest
import com.belvalin.app.ui.AppViewModel
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTest : AppTest() {
    /**
     * Starts a server only to get a free local address, then shuts it down, so nothing listens at
     * the returned URL.
     */
    private fun deadUrl() = MockWebServer().run { start(); url("/").toString().also { shutdown() } }

    /**
     * This checks once, without waiting, so it only means something after a waitFor has shown that
     * the screen is up.
     */
    private fun none(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Signed with a key made here, which the app doesn't trust. */
    private fun signWithOtherKey(data: String): String = Signature.getInstance("SHA256withECDSA").run {
        // Makes a new P-256 key pair on every call, so the signature is well-formed ECDSA but was
        // made by a key the app does not hold.
        initSign(KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().private)
        update(data.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    /**
     * Builds the response body with the app's own SignedConfig serializer. The config goes in as a
     * raw string, and the signature may be null.
     */
    private fun envelope(config: String, signature: String?) =
        app.api.json.encodeToString(SignedConfig.serializer(), SignedConfig(config, signature))

    /**
     * serverUrl is dead and the live server appears only in manualServers, so an Ok result shows
     * that the call moved on to it. The next assert shows the switch was stored in normalized
     * form.
     */
    @Test fun failoverMovesToTheServerThatAnswersWithBothTokens() = runBlocking {
        val s = app.settings
        s.serverUrl = deadUrl()
        s.manualServers = listOf(server.url("/").toString())
        s.deviceToken = "dev-token"; s.authToken = "sign-in-token"
        assertTrue(app.api.call { it.me() } is ApiResult.Ok)
        assertEquals(AppSettings.normalizeUrl(server.url("/").toString()), s.serverUrl)
        // single() shows the live server saw exactly one /api/me request, and that request carried
        // both tokens.
        val me = requested("GET /api/me").single()
        assertEquals("dev-token", me.getHeader("X-Device-Token"))
        assertEquals("Bearer sign-in-token", me.getHeader("Authorization"))
    }

    @Test fun failuresMapToErr() = runBlocking {
        val s = app.settings
        s.serverUrl = server.url("/").toString()
        // A 403 with an error body becomes an Err that carries the status code along with the
        // body's error and message fields.
        answer("GET /api/me", """{"error":"account_disabled","message":"Account disabled."}""", 403)
        assertEquals(ApiResult.Err(403, "account_disabled", "Account disabled."), app.api.call { it.me() })
        // When every address is dead, call gives up with an Err whose message reports how many
        // addresses it tried.
        s.serverUrl = deadUrl(); s.manualServers = listOf(deadUrl())
        val down = app.api.call { it.me() } as ApiResult.Err
        assertTrue(down.message, "tried 3 addresses" in down.message)
        // A URL containing a space cannot be parsed, and that failure comes back with the code
        // bad_url.
        s.serverUrl = "http://bad host"
        assertEquals("bad_url", (app.api.call { it.me() } as ApiResult.Err).code)
    }

    @Test fun configNotSignedByTheAppsKeyIsRefused() {
        // If this config were accepted it would show the maintenance screen, so that screen not
        // appearing is the visible sign that it was refused.
        val cfg = """{"issued_at":1,"maintenance":{"enabled":true,"message":"Closed"}}"""
        val sig = signWithOtherKey(cfg)
        answer("GET /api/app/config", envelope(cfg, sig))
        launch()
        waitFor("Sign out")
        // The recorded request shows the app did fetch the config and then refused it, rather than
        // never asking for it.
        assertTrue(requested("GET /api/app/config").isNotEmpty() && none("Under maintenance"))
        runBlocking {
            // A signature from the wrong key and a missing signature both give bad_signature.
            for (s in listOf(sig, null)) {
                answer("GET /api/app/config", envelope(cfg, s))
                assertEquals("bad_signature", (RemoteConfig(app.settings, app.api).refresh() as ApiResult.Err).code)
            }
        }
        // Nothing from the refused responses was stored.
        assertNull(app.settings.configJson)
        // Even a config written straight into settings is ignored by current when its stored
        // signature does not verify.
        app.settings.configJson = cfg; app.settings.configSignature = sig
        assertNull(RemoteConfig(app.settings, app.api).current)
    }

    @Test fun newerVersionOpensTheUpdateDialog() {
        // offer is called again before each launch because answer replaces whatever response the
        // route had before.
        fun offer(mandatory: Boolean) = answer("GET /api/app/latest", """{"update_available":true,"mandatory":$mandatory,
            "version_code":4,"version_name":"1.3.0","file_size":99,"download_url":"${server.url("/apk")}"}""")
        offer(false)
        launch()
        waitFor("Update available")
        waitFor("Later")
        scenario!!.close()
        offer(true)
        // The served body is 5 bytes against a file_size of 99, so the download ends short.
        answer("GET /apk", "short")
        launch()
        waitFor("Update required")
        // A mandatory offer gives no way to postpone it.
        assertTrue(none("Later"))
        click("Update now")
        waitFor("The download is incomplete. Please try again.")
        // app/latest withdrawing the offer drops even a mandatory one.
        answer("GET /api/app/latest", """{"update_available":false}""")
        // Runs the check again on the activity's own AppViewModel, so the dialog that is already
        // showing reacts to the new answer.
        scenario!!.onActivity { runBlocking { ViewModelProvider(it)[AppViewModel::class.java].checkForUpdate(true) } }
        compose.waitUntil(10_000) { none("Update required") }
    }

    @Test fun downloadResumesAndTheUpdaterRefusesBadFiles() = runBlocking {
        // Six bytes are already on disk, so the resumed request asks for bytes=6- and the 206 body
        // is appended: "hello " + "world".
        val dest = File(app.cacheDir, "part").apply { writeText("hello ") }
        answer("GET /f/part", "world", 206)
        var last = 0f
        Downloads.download(app.api.http, server.url("/f/part").toString(), dest, resume = true) { last = it }
        assertEquals("hello world", dest.readText())
        assertEquals("bytes=6-", requested("GET /f/part").single().getHeader("Range"))
        // Progress ends at exactly 1f once the resumed part is written.
        assertEquals(1f, last)

        answer("GET /apk", "not an apk")
        // This is the hex SHA-256 of the served body, so in the second case the hash check passes
        // and the download fails only on its content.
        val sha = MessageDigest.getInstance("SHA-256").digest("not an apk".toByteArray()).joinToString("") { "%02x".format(it) }
        val info = UpdateInfo(true, versionCode = 4, fileSize = 10, sha256 = sha, downloadUrl = server.url("/apk").toString())
        val updater = UpdateManager(app, app.api.http)
        // The first case uses a sha256 that differs from the body's hash, and the second uses the
        // body's own hash. Each failure leaves its own message in updater.error.
        for ((i, message) in listOf(info.copy(sha256 = "0".repeat(64)) to "The download was corrupted. Please try again.",
                info to "The downloaded file is not a valid app.")) {
            updater.download(i)
            assertEquals(message, updater.error)
        }
    }
}
