package com.belvalin.app.data

import kotlinx.serialization.Serializable

/**
 * The configuration broadcast envelope. The server signs the *exact bytes*
 * of `config` with ECDSA and returns the original raw JSON, so the app can verify
 * the signature against the embedded public key before trusting any field.
 * `signature` is base64 (`SHA256withECDSA`).
 */
@Serializable
data class SignedConfig(
    val config: String,
    val signature: String? = null,
)
