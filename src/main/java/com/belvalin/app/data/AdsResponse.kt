/*
 * Carries ad settings decoded from JSON by kotlinx.serialization.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so an empty JSON object decodes as ad-free with no units.
 */
@Serializable
data class AdsResponse(
    val adFree: Boolean = true,
    val interstitialMinSeconds: Int = 300,
    val interstitialSkipSeconds: Int = 5,
    val units: List<AdUnitDto> = emptyList(),
    val script: String = "",
    val extra: JsonObject = JsonObject(emptyMap()),
)
