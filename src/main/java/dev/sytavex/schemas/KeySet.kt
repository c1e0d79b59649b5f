/*
 * Declares the shape that kotlinx.serialization decodes a key set into: a type, a version and a
 * list of keys, each with an id, a purpose, an EC public key in JWK form and an optional expiry
 * string.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The payload of a root-signed `key-set` envelope: the keys a Player trusts besides its roots. */
@Serializable
public data class KeySet(
    val type: String,
    val version: Long,
    val keys: List<Key>,
) {
    /**
     * Because notAfter has a default, a key whose JSON leaves it out still decodes.
     */
    @Serializable
    public data class Key(
        val keyId: String,
        val purpose: Purpose,
        val publicKey: PublicKey,
        /** An ISO-8601 instant, or null for no validity window. */
        val notAfter: String? = null,
    )

    /** A key's purpose; each name lowercases to its wire name. */
    @Serializable
    public enum class Purpose {
        @SerialName("root") ROOT,
        @SerialName("state") STATE,
        @SerialName("privileged") PRIVILEGED,
        @SerialName("package") PACKAGE,
        @SerialName("release") RELEASE,
    }

    /** An EC public key as a JWK. */
    @Serializable
    public data class PublicKey(
        val kty: String,
        val crv: String,
        val x: String,
        val y: String,
    )
}
