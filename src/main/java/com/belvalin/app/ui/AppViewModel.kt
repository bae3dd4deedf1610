package com.belvalin.app.ui

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvalin.app.BelvaLinApp
import com.belvalin.app.BuildConfig
import com.belvalin.app.data.ActivateRequest
import com.belvalin.app.data.ApiClient
import com.belvalin.app.data.ApiResult
import com.belvalin.app.data.AppSettings
import com.belvalin.app.data.AdsState
import com.belvalin.app.data.AuthResponse
import com.belvalin.app.data.LoginRequest
import com.belvalin.app.data.RegisterRequest
import com.belvalin.app.data.RemoteConfig
import com.belvalin.app.data.UpdateInfo
import com.belvalin.app.data.UpdateManager
import com.belvalin.app.data.UserDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as BelvaLinApp
    val settings: AppSettings = app.settings
    val api: ApiClient = app.api
    val remoteConfig = RemoteConfig(settings, api)
    val updater = UpdateManager(application, api.http)
    val catalog = CatalogState(api, viewModelScope) { handleError(it) }
    val ads = AdsState(api, settings, viewModelScope)

    var stack by mutableStateOf(listOf<Screen>(Screen.Loading))
        private set
    var user by mutableStateOf<UserDto?>(null)
        private set
    var registrationEnabled by mutableStateOf(true)
        private set
    /** When non-null, an update is waiting and should be presented. */
    var update by mutableStateOf<UpdateInfo?>(null)
        private set

    /** Interstitial ad on screen; its [Interstitial.then] screen is shown after it closes. */
    var interstitial by mutableStateOf<Interstitial?>(null)
        private set

    val isTv: Boolean =
        (application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    val current: Screen get() = stack.last()

    /** Support text from the remote config, empty when there is none. */
    val supportMessage: String get() = remoteConfig.current?.supportMessage.orEmpty()

    init {
        start()
        viewModelScope.launch {
            while (true) {
                // 15 × 60 × 1000 = 900,000 ms. The loop ends when viewModelScope is cancelled.
                delay(15 * 60 * 1000L)
                refreshIfDue()
            }
        }
    }

    /** Load the config, then show maintenance or route to the right screen. */
    fun start() {
        replaceAll(Screen.Loading)
        viewModelScope.launch {
            refreshConfig()
            if (!showMaintenanceIfOn()) route()
        }
    }

    /**
     * Refresh the remote config when it is due, then show the maintenance
     * screen if it is on — but never interrupt a film that's playing.
     */
    fun refreshIfDue() {
        // Skips while Screen.Loading is showing, because start() or refreshAccount() is already
        // loading config or routing, and a second refresh could replace the screen they are about
        // to set.
        if (!remoteConfig.isDue() || current == Screen.Loading) return
        viewModelScope.launch {
            refreshConfig()
            if (current !is Screen.Player) showMaintenanceIfOn()
        }
    }

    fun navigate(screen: Screen) {
        // Pre-roll is shown before the player opens; the player follows once it closes.
        if (screen is Screen.Player && interstitial == null) {
            ads.interstitial("pre_roll")?.let {
                interstitial = Interstitial(it, screen)
                // The stack stays unchanged until the ad closes.
                return
            }
        }
        stack = stack + screen
    }

    /** The ad was closed: continue to the screen deferred behind it. */
    fun closeInterstitial() {
        // Read the deferred screen before clearing, since clearing drops it.
        val deferred = interstitial?.then
        interstitial = null
        deferred?.let { stack = stack + it }
    }

    /** Returns true if handled (went back), false to let the system close the app. */
    fun back(): Boolean {
        // The root screen is never popped, so the stack is never empty and current is always
        // valid.
        if (stack.size <= 1) return false
        stack = stack.dropLast(1)
        return true
    }

    private fun replaceAll(screen: Screen) {
        stack = listOf(screen)
    }

    /**
     * Show the maintenance screen if the operator has it on. Returns whether it
     * did, so callers can stop before routing onward.
     *
     * It cannot be dismissed — there is nothing behind it.
     */
    private fun showMaintenanceIfOn(): Boolean {
        val maintenance = remoteConfig.current?.maintenance ?: return false
        if (!maintenance.enabled) return false
        // Drop any ad so that closing it cannot push its deferred screen on top of maintenance.
        interstitial = null
        replaceAll(
            Screen.Maintenance(
                maintenance.message.ifBlank {
                    "The service is under maintenance. Please try again later."
                },
            ),
        )
        return true
    }

    /** Decide where to send the user on launch. */
    private suspend fun route() {
        if (settings.deviceToken == null) {
            replaceAll(Screen.Setup)
            return
        }
        if (settings.authToken == null) {
            replaceAll(Screen.Login)
            return
        }
        when (val r = api.call { it.me() }) {
            is ApiResult.Ok -> onSignedIn(r.value.user)
            is ApiResult.Err -> if (!handleError(r)) replaceAll(Screen.Offline(r.message))
        }
    }

    private fun onSignedIn(signedIn: UserDto) {
        user = signedIn
        if (signedIn.hasAccess) {
            replaceAll(Screen.Home)
            catalog.reload()
            viewModelScope.launch {
                ads.load()
                // A mandatory update outranks anything an ad could say.
                if (current != Screen.Home || interstitial != null ||
                    update?.mandatory == true
                ) return@launch
                ads.interstitial("app_start")?.let {
                    interstitial = Interstitial(it, null)
                }
            }
        } else {
            replaceAll(Screen.NoSubscription)
        }
    }

    /**
     * Returns true when it handled the error by replacing the screen.
     */
    fun handleError(err: ApiResult.Err): Boolean = when {
        err.code == "device_not_activated" -> {
            // Both tokens go, so route() sends the user to Setup on the next launch as well.
            settings.deviceToken = null; settings.authToken = null
            ads.clear()
            replaceAll(Screen.Setup); true
        }
        err.code == "subscription_required" -> {
            replaceAll(Screen.NoSubscription); true
        }
        // The specific codes are checked first. A 401 without them keeps the device pairing and
        // only asks for a new login.
        err.code == "account_disabled" || err.status == 401 -> {
            settings.authToken = null
            ads.clear()
            replaceAll(Screen.Login); true
        }
        else -> false
    }

    suspend fun activate(serverUrl: String, code: String): String? {
        settings.serverUrl = serverUrl
        // Remember this address among the manual servers.
        settings.manualServers =
            listOf(AppSettings.normalizeUrl(serverUrl)) + settings.manualServers
        // For example, " ab12 " is sent as "AB12". The trim covers an empty manufacturer or model.
        val request = ActivateRequest(code.trim().uppercase(), settings.deviceId,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            if (isTv) "android-tv" else "android", BuildConfig.VERSION_NAME)
        val r = api.call { it.activate(request) }
        return when (r) {
            is ApiResult.Ok -> {
                settings.deviceToken = r.value.deviceToken
                // A new device token makes the old sign-in unusable, so the user must log in
                // again.
                settings.authToken = null
                registrationEnabled = r.value.registrationEnabled
                // Loads the newly paired server's config before showing Login.
                refreshConfig()
                replaceAll(Screen.Login)
                null
            }
            is ApiResult.Err -> r.message
        }
    }

    suspend fun login(email: String, password: String): String? =
        signIn(api.call { it.login(LoginRequest(email.trim(), password)) })

    suspend fun register(name: String, email: String, password: String): String? =
        signIn(api.call { it.register(RegisterRequest(name.trim(), email.trim(), password)) })

    private fun signIn(r: ApiResult<AuthResponse>): String? = when (r) {
        is ApiResult.Ok -> { settings.authToken = r.value.token; onSignedIn(r.value.user); null }
        is ApiResult.Err -> if (r.code == "device_not_activated") { handleError(r); null } else r.message
    }

    /** Re-load the account. */
    fun refreshAccount() {
        replaceAll(Screen.Loading)
        viewModelScope.launch { route() }
    }

    fun logout() {
        viewModelScope.launch {
            // The result is ignored. Local sign-out happens even if the server call fails.
            api.call { it.logout() }
            settings.authToken = null; user = null
            ads.clear()
            replaceAll(Screen.Login)
        }
    }

    /** Tell the server that a stream could not be played. */
    fun reportPlaybackError(mediaId: Int) {
        viewModelScope.launch { api.call { it.reportPlaybackError(mediaId) } }
    }

    /** Use a different server — forces re-pairing. */
    fun changeServer() {
        settings.deviceToken = null; settings.authToken = null; user = null
        ads.clear()
        replaceAll(Screen.Setup)
    }

    /** Fetch fresh config and update the pending update offer from it. */
    private suspend fun refreshConfig(): ApiResult<*> {
        val r = remoteConfig.refresh()
        // Prefer the config's update info; if the config endpoint is missing,
        // ask for the latest app directly.
        val latest = if (r is ApiResult.Err && r.status == 404) api.call { it.latestApp(BuildConfig.VERSION_CODE) } else null
        val offered: UpdateInfo? = when {
            r is ApiResult.Ok -> r.value.update
            // A non-Ok answer from latestApp gives null, so no update is offered. Other errors
            // fall back to the offer in the last cached config.
            latest != null -> (latest as? ApiResult.Ok)?.value
            else -> remoteConfig.current?.update
        }
        // The same version code is passed to latestApp. An offer counts only when its versionCode is
        // above it.
        if (offered != null && offered.updateAvailable && offered.versionCode > BuildConfig.VERSION_CODE) {
            update = offered
        } else if (r is ApiResult.Ok || latest is ApiResult.Ok) {
            // No update offered: drop any pending one.
            update = null
            updater.cleanup()
        }
        // With no config endpoint, latestApp's answer is the outcome.
        return latest ?: r
    }

    /**
     * Check the update endpoint on demand. Silent on an up-to-date result when
     * [silent] is true (startup); a manual check reports the outcome.
     */
    suspend fun checkForUpdate(silent: Boolean): String? {
        val r = refreshConfig()
        // A pending update is presented by its own UI, so no message is returned.
        if (silent || update != null) return null
        return when (r) {
            is ApiResult.Err -> r.message
            else -> "You have the latest version (${BuildConfig.VERSION_NAME})."
        }
    }

    fun dismissUpdate() {
        // A mandatory update cannot be dismissed.
        if (update?.mandatory != true) update = null
    }
}
