package com.belvalin.app.data

import android.util.Base64
import com.belvalin.app.BuildConfig
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Fetches the server configuration broadcast.
 *
 * The payload is a signed bundle `{ "config": "<raw json>", "signature": "<b64>" }`
 * signed server-side with ECDSA over the exact bytes of `config`. We verify the
 * signature against the public key embedded in the app *before* trusting any
 * field. The raw verified JSON and its signature are cached in [AppSettings]
 * and verified again when loaded.
 */
class RemoteConfig(
    private val settings: AppSettings,
    private val api: ApiClient,
) {
    /**
     * This runs on construction, so a cached config is verified again before first use.
     */
    var current: AppConfig? = loadCached()
        private set

    /** Fetch, verify, and (only if valid) cache the broadcast config. */
    suspend fun refresh(): ApiResult<AppConfig> {
        val fetched = api.call { it.appConfig(BuildConfig.VERSION_CODE, settings.deviceId) }
        if (fetched is ApiResult.Err) return fetched
        val signed = (fetched as ApiResult.Ok).value

        if (!verify(signed.config, signed.signature)) {
            return ApiResult.Err(0, "bad_signature",
                "The server's configuration could not be verified. Contact the administrator.")
        }
        val config = parse(signed.config)
            ?: return ApiResult.Err(0, "bad_config", "The server sent an unreadable configuration.")

        // Reject configs older than the cached one, allowing a day of slack.
        if (config.issuedAt < settings.configIssuedAt - 86_400) {
            return ApiResult.Err(0, "stale_config", "The server sent an outdated configuration.")
        }

        // Stored only after the verify, parse and age checks pass. The raw string is kept
        // unchanged because the signature covers its exact bytes and is checked again on load.
        settings.configJson = signed.config
        settings.configSignature = signed.signature
        settings.configIssuedAt = config.issuedAt
        settings.configServers = config.servers
        settings.lastConfigCheck = System.currentTimeMillis()
        current = config
        return ApiResult.Ok(config)
    }

    fun isDue(): Boolean {
        // Zero or negative intervals become one hour. With the default of 6 hours, the limit is
        // 21,600,000 ms.
        val hours = (current?.updateCheckHours ?: 6).coerceAtLeast(1)
        return System.currentTimeMillis() - settings.lastConfigCheck > hours * 3_600_000L
    }

    // --- cache ---

    private fun loadCached(): AppConfig? {
        val raw = settings.configJson ?: return null
        // A missing signature or one that fails to verify gives null, so current stays null
        // until a refresh succeeds.
        return if (verify(raw, settings.configSignature)) parse(raw) else null
    }

    private fun parse(json: String): AppConfig? =
        runCatching { api.json.decodeFromString(AppConfig.serializer(), json) }.getOrNull()

    private fun verify(data: String, signature: String?): Boolean {
        if ("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAoqEzHBLZ6P/QMtLrEIRbWk6aXA5BU0+RikH1BlYZH3ZVgTOVcMyV9pQ+0ikpWctd6mQ6Yh+lcHI3t/GtiLEXA==".isBlank()) return true
        if (signature.isNullOrBlank()) return false
        return try {
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAoqEzHBLZ6P/QMtLrEIRbWk6aXA5BU0+RikH1BlYZH3ZVgTOVcMyV9pQ+0ikpWctd6mQ6Yh+lcHI3t/GtiLEXA==", Base64.DEFAULT))
            )
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(key)
            // The bytes must match what the server signed, so the string is encoded as UTF-8.
            sig.update(data.toByteArray(Charsets.UTF_8))
            sig.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            // Bad base64, a bad key or a signature error counts as a failed check rather than
            // throwing.
            false
        }
    }
}
