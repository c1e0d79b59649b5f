package dev.sytavex.signing

import dev.sytavex.schemas.SignedEnvelope
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/// The signed envelope: a base64url payload (RFC 4648 §5, unpadded) with one or more
/// ES256 signatures over the decoded payload bytes. `sign` makes exactly one.
object Envelope {

    private const val ALG = "ES256"

    /// Sign exactly the bytes given.
    fun sign(payload: ByteArray, signer: Signer): SignedEnvelope {
        val sig = signer.sign(payload)
        // ES256 here is raw r and s, 32 bytes each; a DER-encoded signature of about 70 bytes
        // fails this check.
        require(sig.size == 64) { "ES256 signature must be 64 bytes, got ${sig.size}" }
        return SignedEnvelope(
            payload = Base64Url.encode(payload),
            signatures = listOf(
                SignedEnvelope.Signature(
                    keyId = signer.keyId,
                    alg = SignedEnvelope.Signature.Alg.ES256,
                    sig = Base64Url.encode(sig),
                )
            ),
        )
    }

    fun toJson(envelope: SignedEnvelope): JsonObject = buildJsonObject {
        put("payload", envelope.payload)
        putJsonArray("signatures") {
            for (s in envelope.signatures) {
                add(buildJsonObject {
                    put("keyId", s.keyId)
                    put("alg", ALG)
                    put("sig", s.sig)
                })
            }
        }
    }

    /// Parses [envelopeText] with a depth limit and verifies the result.
    fun verify(
        envelopeText: String,
        trust: TrustStore,
        expectedPurpose: KeyPurpose,
        now: Instant = Instant.now(),
    ): VerifyResult {
        // An envelope nests only three deep: object, signatures array, signature object.
        val envelope = BoundedJson.parseOrNull(envelopeText, BoundedJson.ENVELOPE_DEPTH)
            ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "not JSON")
        return verify(envelope, trust, expectedPurpose, now)
    }

    /// Verify without throwing: never trust an unverified payload.
    fun verify(
        envelope: JsonElement,
        trust: TrustStore,
        expectedPurpose: KeyPurpose,
        now: Instant = Instant.now(),
    ): VerifyResult {
        // A top-level array or primitive is refused.
        val envelopeObj = envelope as? JsonObject
            ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "envelope is not an object")

        val payloadB64 = envelopeObj.string("payload")
            ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "payload missing")
        val rawSigs = envelopeObj["signatures"] as? JsonArray
            ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "signatures missing")
        // A return inside map leaves verify, so one malformed entry refuses the whole envelope,
        // even if another entry would verify.
        val sigs = rawSigs.map { elem ->
            val o = elem as? JsonObject
                ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "signature is not an object")
            val keyId = o.string("keyId")
                ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "signature fields missing")
            val alg = o.string("alg")
                ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "signature fields missing")
            val sig = o.string("sig")
                ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "signature fields missing")
            Triple(keyId, alg, sig)
        }

        // The payload must decode before any key is looked at.
        val payloadBytes = Base64Url.decode(payloadB64)
            ?: return VerifyResult.Refused(RefusalReason.MALFORMED, "payload is not base64url")

        // The payload check comes first, so an envelope with a bad payload and no signatures
        // reports MALFORMED.
        if (sigs.isEmpty()) return VerifyResult.Refused(RefusalReason.NO_SIGNATURES)

        // The first signature whose keyId resolves decides the result. A signature from a
        // key this trust store doesn't know is skipped, so a dual-signed envelope still
        // verifies against the key we do hold. Only when no signature resolves do we report
        // UNKNOWN_KEY.
        for ((keyId, alg, sig) in sigs) {
            // Once a signature resolves, any failure below returns at once; later signatures are
            // never tried.
            val trusted = trust.get(keyId) ?: continue

            // A resolving signature with another alg refuses the envelope instead of moving on to
            // the next signature.
            if (alg != ALG) return VerifyResult.Refused(RefusalReason.UNSUPPORTED_ALG, alg)
            if (trusted.purpose != expectedPurpose) {
                return VerifyResult.Refused(
                    RefusalReason.WRONG_PURPOSE,
                    "key ${trusted.keyId} is for ${trusted.purpose.wire}, expected ${expectedPurpose.wire}",
                )
            }
            // A key with no notAfter never expires; at exactly notAfter it is still valid, since
            // isAfter is strict.
            if (trusted.notAfter?.let { now.isAfter(it) } == true) {
                return VerifyResult.Refused(RefusalReason.KEY_EXPIRED, trusted.keyId)
            }
            val signature = Base64Url.decode(sig)
            if (signature == null || signature.size != 64) {
                return VerifyResult.Refused(RefusalReason.BAD_SIGNATURE, "signature is not 64 bytes of base64url")
            }
            if (!Es256.verify(trusted.publicKey, payloadBytes, signature)) {
                return VerifyResult.Refused(RefusalReason.BAD_SIGNATURE, trusted.keyId)
            }
            // The payload is handed out only after its signature has verified.
            return VerifyResult.Ok(keyId = trusted.keyId, purpose = trusted.purpose, payload = payloadBytes)
        }
        // No signature resolved to a key we hold.
        return VerifyResult.Refused(RefusalReason.UNKNOWN_KEY, sigs.joinToString(",") { it.first })
    }

    /**
     * Numbers, booleans and JSON null count as missing, so "keyId": 5 gives null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
