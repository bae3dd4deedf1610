package com.belvalin.app.ui

import com.belvalin.app.data.AdUnitDto

/** An interstitial ad [unit] and the [then] screen that follows it. */
data class Interstitial(val unit: AdUnitDto, val then: Screen?)
