package dev.sytavex.signing

import java.time.Instant

/**
 * A key the verifier is willing to trust, found by `kid`.
 */
public data class TrustedKey(
    val keyId: String,
    val purpose: KeyPurpose,
    val publicKey: EcPublicKeyJwk,
    /** Null = no recorded validity window. */
    val notAfter: Instant? = null,
)
