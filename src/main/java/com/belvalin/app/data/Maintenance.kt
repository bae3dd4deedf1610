/*
 * Serializable maintenance state; absent fields decode to disabled with an empty message.
 */
package com.belvalin.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Maintenance(
    val enabled: Boolean = false,
    val message: String = "",
)
