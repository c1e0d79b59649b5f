package dev.sytavex.signing

import dev.sytavex.schemas.KeySet
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Loads and validates a signed `key-set` envelope against a set of trust roots. The caller tracks
 * `minVersionExclusive` for rollback protection.
 *
 * It enforces, in order: an envelope signed by the root; a **genuine key set** —
 * `type == "key-set"`, `version >= 1`, at least one key; rollback protection (`version` must
 * exceed the floor); every listed key's `publicKey` decodes to valid P-256 material for a
 * non-root purpose. On success returns the validated [KeySet] plus a [TrustStore] built from
 * the roots and its keys.
 */
public object KeySetLoader {

    /**
     * Unknown fields fail decoding and are refused as INVALID_KEY_SET.
     */
    private val json = Json { ignoreUnknownKeys = false }

    /** Load from a signed key-set envelope (as a [JsonElement]) against the given [roots]. */
    public fun load(
        envelope: JsonElement,
        roots: List<RootKey>,
        now: Instant = Instant.now(),
        minVersionExclusive: Long? = null,
    ): LoadKeySetResult {
        // This store holds only the roots, so the envelope must be signed by a root-purpose key.
        val trust = TrustStore.fromRoots(roots)
        val payload = when (val r = Envelope.verify(envelope, trust, KeyPurpose.ROOT, now)) {
            is VerifyResult.Refused ->
                return LoadKeySetResult.Refused(
                    LoadKeySetResult.Reason.BAD_ROOT_SIGNATURE,
                    r.reason.wire + (r.detail?.let { ": $it" } ?: ""),
                )
            is VerifyResult.Ok -> r.payload
        }

        val keySet = try {
            json.decodeFromString(KeySet.serializer(), payload.toString(Charsets.UTF_8))
        } catch (e: SerializationException) {
            return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, e.message)
        } catch (e: IllegalArgumentException) {
            return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, e.message)
        }
        if (keySet.type != "key-set") return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "type is not key-set")
        if (keySet.version < 1) return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "version must be >= 1")
        if (keySet.keys.isEmpty()) return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "no keys")

        // With no floor, any version of 1 or more passes. An equal version is refused: with floor
        // 3, version 3 fails and version 4 loads.
        if (minVersionExclusive != null && keySet.version <= minVersionExclusive) {
            return LoadKeySetResult.Refused(LoadKeySetResult.Reason.VERSION_TOO_LOW, "${keySet.version} <= $minVersionExclusive")
        }

        // A separate store starts from the roots, and the listed keys are added on top of them.
        val store = TrustStore.fromRoots(roots)
        try {
            for (key in keySet.keys) {
                // The schema purpose name is lowercased to match the wire names. Any name without
                // a match refuses the whole set.
                val purpose = KeyPurpose.fromWire(key.purpose.name.lowercase())
                    ?: return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "unknown purpose ${key.purpose}")
                // Roots come only from the caller; a key set cannot add one.
                if (purpose == KeyPurpose.ROOT) {
                    return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "root key in key set")
                }
                // A missing notAfter passes through as null. An unparsable one refuses the whole
                // set.
                val notAfter = key.notAfter?.let {
                    try {
                        Instant.parse(it)
                    } catch (e: DateTimeParseException) {
                        return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "bad notAfter for ${key.keyId}")
                    }
                }
                val jwk = EcPublicKeyJwk(key.publicKey.kty, key.publicKey.crv, key.publicKey.x, key.publicKey.y)
                // Key material is checked at load time, so one bad key refuses the set instead of
                // failing later during verification.
                if (Es256.publicKeyFromJwk(jwk) == null) {
                    return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, "bad public key for ${key.keyId}")
                }
                store.add(TrustedKey(key.keyId, purpose, jwk, notAfter))
            }
        } catch (e: IllegalArgumentException) {
            return LoadKeySetResult.Refused(LoadKeySetResult.Reason.INVALID_KEY_SET, e.message)
        }
        return LoadKeySetResult.Ok(keySet, store)
    }
}
