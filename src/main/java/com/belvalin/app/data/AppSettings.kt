/*
 * Keeps the server addresses, device identity, tokens and cached config in the private "settings"
 * SharedPreferences file. Each stored property reads the preferences on every access and writes
 * through apply(), so the object holds no copies and a second instance sees the same values.
 * Addresses pass through normalizeUrl, and lists are kept as one newline-joined string.
 */
package com.belvalin.app.data

import android.content.Context
import com.belvalin.app.BuildConfig
import java.util.UUID

/**
 * The app's stored state in SharedPreferences; every read goes to the preferences.
 */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val defaultServers: List<String>
        get() = BuildConfig.DEFAULT_SERVER_URLS.split(',').filter { it.isNotBlank() }.map { normalizeUrl(it) }

    /**
     * With nothing stored, this is the first build default; first() throws when that constant has
     * no non-blank entry.
     */
    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: defaultServers.first()
        set(value) = prefs.edit().putString("server_url", normalizeUrl(value)).apply()

    var manualServers: List<String>
        get() = getList("manual_servers")
        set(value) = putList("manual_servers", value)

    var configServers: List<String>
        get() = getList("config_servers")
        set(value) = putList("config_servers", value)

    /** Every known server, the current one first, without repeats. */
    val servers: List<String>
        get() = (listOf(serverUrl) + manualServers + configServers + defaultServers)
            .filter { it.isNotBlank() }.map { normalizeUrl(it) }.distinct()

    /**
     * The first read generates a random UUID and stores it, so later reads return the same id
     * until the preferences are cleared.
     */
    val deviceId: String
        get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    var deviceToken: String?
        get() = prefs.getString("device_token", null)
        set(value) = prefs.edit().putString("device_token", value).apply()

    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(value) = prefs.edit().putString("auth_token", value).apply()

    var lastInterstitialAt: Long
        get() = prefs.getLong("last_interstitial_at", 0)
        set(value) = prefs.edit().putLong("last_interstitial_at", value).apply()

    var configJson: String?
        get() = prefs.getString("config_json", null)
        set(value) = prefs.edit().putString("config_json", value).apply()

    var configSignature: String?
        get() = prefs.getString("config_signature", null)
        set(value) = prefs.edit().putString("config_signature", value).apply()

    var configIssuedAt: Long
        get() = prefs.getLong("config_issued_at", 0)
        set(value) = prefs.edit().putLong("config_issued_at", value).apply()

    var lastConfigCheck: Long
        get() = prefs.getLong("last_config_check", 0)
        set(value) = prefs.edit().putLong("last_config_check", value).apply()

    /**
     * Accepts newline or comma separators, and a missing key gives an empty list; entries are
     * neither trimmed nor normalized here.
     */
    private fun getList(key: String): List<String> =
        prefs.getString(key, null)?.split('\n', ',')?.filter { it.isNotBlank() }.orEmpty()

    private fun putList(key: String, value: List<String>) =
        prefs.edit().putString(key, value.joinToString("\n")).apply()

    companion object {
        /** Trimmed, with https:// when no scheme is given, without trailing slashes. */
        fun normalizeUrl(url: String): String {
            val u = url.trim()
            val withScheme = if (u.startsWith("http://", ignoreCase = true) ||
                u.startsWith("https://", ignoreCase = true)) u else "https://$u"
            return withScheme.trimEnd('/')
        }
    }
}
