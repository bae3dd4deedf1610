package com.belvalin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the shared composable lambda used by the player screen.
 */
object `ComposableSingletons$PlayerScreenKt` {
  /**
   * The body ignores its scope, composer and int arguments, so this shared lambda draws nothing.
   */
  internal var lambda_1: (RowScope.(Composer, Int) -> Unit) =
    composableLambdaInstance(445599100, false) { _: RowScope, _: Composer, _: Int -> }
      as (RowScope.(Composer, Int) -> Unit)
    private set
}
