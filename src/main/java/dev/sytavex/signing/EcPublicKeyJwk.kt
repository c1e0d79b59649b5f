package dev.sytavex.signing

import kotlinx.serialization.Serializable

/// An EC public key as a JWK: key type, curve and the two coordinates.
@Serializable
data class EcPublicKeyJwk(
    val kty: String = "EC",
    val crv: String = "P-256",
    val x: String,
    val y: String,
)
