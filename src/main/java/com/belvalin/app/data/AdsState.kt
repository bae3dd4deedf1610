package com.belvalin.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Holds the ad configuration fetched from the server and picks units
 * for each placement.
 */
class AdsState(
    private val api: ApiClient,
    private val settings: AppSettings,
    private val scope: CoroutineScope,
) {
    var data by mutableStateOf(AdsResponse())
        private set

    suspend fun load() {
        val r = api.call { it.ads() }
        if (r is ApiResult.Ok) data = r.value
    }

    /** Drop cached ads. */
    fun clear() {
        data = AdsResponse()
    }

    /** Pick one enabled unit for a placement, weighted by `weight`. */
    fun pick(placement: String): AdUnitDto? {
        val units = data.units.filter { it.placement == placement }
        if (units.isEmpty()) return null
        // Weights below 1 count as 1, so every matching unit can be chosen. Example: weights 0 and
        // 3 give a total of 4; r = 0 picks the first unit, and r = 1..3 picks the second.
        var r = Random.nextInt(units.sumOf { it.weight.coerceAtLeast(1) })
        for (u in units) {
            r -= u.weight.coerceAtLeast(1)
            if (r < 0) return u
        }
        // Never reached: r starts below the sum of the same clamped weights, so the loop always
        // returns.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Decides whether an interstitial may show right now. Refuses if the last
     * one fired within the `interstitialMinSeconds` window; otherwise records
     * the time when a unit is returned.
     */
    fun interstitial(placement: String): AdUnitDto? {
        val now = System.currentTimeMillis()
        // With interstitialMinSeconds at 0 this check passes on every call.
        if (now - settings.lastInterstitialAt < data.interstitialMinSeconds * 1000L) return null
        val unit = pick(placement) ?: return null
        // The time is stored only when a unit is returned, so a placement with no units does not
        // start the cooldown.
        settings.lastInterstitialAt = now
        return unit
    }

    /** Report an ad event of the given type (fire-and-forget). */
    fun report(unit: AdUnitDto, type: String) {
        scope.launch { api.call { it.adEvent(unit.id, AdEvent(type)) } }
    }
}
