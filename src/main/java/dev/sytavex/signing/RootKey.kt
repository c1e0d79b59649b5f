package dev.sytavex.signing

import kotlinx.serialization.Serializable

/**
 * A root key shipped with a Player. Exactly the kid + public key — no more.
 */
@Serializable
public data class RootKey(
    val keyId: String,
    val publicKey: EcPublicKeyJwk,
)
