/*
 * Signs envelopes with Envelope.sign, verifies their JSON against a TrustStore, and edits one
 * field at a time to reach each RefusalReason; then loads root-signed key sets with KeySetLoader
 * against one pinned RootKey. Every check runs at now, which is also the state key's expiry in the
 * test's own store.
 */
package dev.sytavex.signing

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EnvelopeAndKeySetTest {

    private val state = LocalSigner.generate("state-1")
    private val root = LocalSigner.generate("root-1")
    private val now = Instant.parse("2026-12-15T00:00:00Z")
    private val trust = TrustStore().apply { add(TrustedKey(state.keyId, KeyPurpose.STATE, state.publicKeyJwk, notAfter = now)) }
    /**
     * A zero, a negative byte and a letter: the round trip must keep raw bytes, not text.
     */
    private val payload = byteArrayOf(0, 1, 2, -1, 'x'.code.toByte())

    private fun signed(bytes: ByteArray = payload, signer: Signer = state) = Envelope.toJson(Envelope.sign(bytes, signer))

    private fun refusal(text: String, at: Instant = now, purpose: KeyPurpose = KeyPurpose.STATE) =
        (Envelope.verify(text, trust, purpose, at) as VerifyResult.Refused).reason

    /** The envelope with its first signature's [field] set to [value]. */
    private fun JsonObject.withSignature(field: String, value: String): JsonObject {
        // Only the first signature survives in the copy.
        val first = this["signatures"]!!.jsonArray[0].jsonObject
        return JsonObject(this + ("signatures" to JsonArray(listOf(JsonObject(first + (field to JsonPrimitive(value)))))))
    }

    @Test
    fun aSignedEnvelopeVerifiesToItsExactPayload() {
        val ok = Envelope.verify(signed().toString(), trust, KeyPurpose.STATE, now) as VerifyResult.Ok
        assertArrayEquals(payload, ok.payload)
        assertEquals("state-1", ok.keyId)
        assertEquals(KeyPurpose.STATE, ok.purpose)
    }

    @Test
    fun envelopesAreRefusedForEachReason() {
        val good = signed()
        assertEquals(RefusalReason.MALFORMED, refusal("not json"))
        assertEquals(RefusalReason.MALFORMED, refusal("""{"signatures":[]}"""))
        assertEquals(RefusalReason.MALFORMED, refusal("""{"payload":"YQ"}"""))
        // A payload with padding is malformed, since Base64Url decodes only the canonical form.
        assertEquals(RefusalReason.MALFORMED, refusal(JsonObject(good + ("payload" to JsonPrimitive("AAEC_3g="))).toString()))
        assertEquals(RefusalReason.NO_SIGNATURES, refusal("""{"payload":"YQ","signatures":[]}"""))
        assertEquals(RefusalReason.UNKNOWN_KEY, refusal(good.withSignature("keyId", "other").toString()))
        assertEquals(RefusalReason.UNSUPPORTED_ALG, refusal(good.withSignature("alg", "ES384").toString()))
        // The state key did sign, but the caller asks for PRIVILEGED.
        assertEquals(RefusalReason.WRONG_PURPOSE, refusal(good.toString(), purpose = KeyPurpose.PRIVILEGED))
        // One second past notAfter the key has expired; at exactly notAfter, as in the other
        // cases, it still verifies.
        assertEquals(RefusalReason.KEY_EXPIRED, refusal(good.toString(), now.plusSeconds(1)))
        val changedPayload = JsonObject(good + ("payload" to JsonPrimitive(Base64Url.encode(byteArrayOf(9)))))
        // A new payload under the old signature and the old payload under another payload's
        // signature both fail.
        assertEquals(RefusalReason.BAD_SIGNATURE, refusal(changedPayload.toString()))
        val otherSignature = signed(byteArrayOf(9))["signatures"]!!.jsonArray[0].jsonObject["sig"]!!
        assertEquals(RefusalReason.BAD_SIGNATURE, refusal(good.withSignature("sig", (otherSignature as JsonPrimitive).content).toString()))
    }

    @Test
    fun anUnknownKeysSignatureIsSkippedForAKnownOne() {
        // The stranger's signature comes first, so verify must pass over an unknown key rather
        // than refuse at it.
        val stranger = signed(signer = LocalSigner.generate("stranger"))["signatures"]!!.jsonArray[0]
        val good = signed()
        val both = JsonObject(good + ("signatures" to JsonArray(listOf(stranger) + good["signatures"]!!.jsonArray)))
        assertTrue(Envelope.verify(both.toString(), trust, KeyPurpose.STATE, now) is VerifyResult.Ok)
    }

    private val listed = """{"keyId":"state-1","purpose":"state","publicKey":{"kty":"EC","crv":"P-256","x":"${state.publicKeyJwk.x}","y":"${state.publicKeyJwk.y}"},"notAfter":"2030-01-01T00:00:00Z"}"""

    private fun load(keySet: String, signer: Signer = root, floor: Long? = null) =
        KeySetLoader.load(signed(keySet.toByteArray(), signer), listOf(RootKey("root-1", root.publicKeyJwk)), now, floor)

    private fun keySet(keys: String = listed, version: Int = 2, type: String = "key-set") =
        """{"type":"$type","version":$version,"keys":[$keys]}"""

    @Test
    fun aRootSignedKeySetLoadsIntoATrustStore() {
        val ok = load(keySet(), floor = 1) as LoadKeySetResult.Ok
        // The store holds the pinned root besides the listed key, and takes the listed expiry
        // rather than the one in the test's own store.
        assertEquals(2, ok.trust.size)
        assertEquals(KeyPurpose.ROOT, ok.trust["root-1"]!!.purpose)
        assertEquals(Instant.parse("2030-01-01T00:00:00Z"), ok.trust["state-1"]!!.notAfter)
        assertTrue(Envelope.verify(signed().toString(), ok.trust, KeyPurpose.STATE, now) is VerifyResult.Ok)
    }

    @Test
    fun keySetsAreRefusedForEachRule() {
        fun reason(result: LoadKeySetResult) = (result as LoadKeySetResult.Refused).reason
        // The content is valid, so this refusal comes from the signer alone.
        assertEquals(LoadKeySetResult.Reason.BAD_ROOT_SIGNATURE, reason(load(keySet(), signer = state)))
        // Each text breaks one rule: a wrong type, version 0, no keys, an unknown field, a listed
        // key claiming the root purpose, an expiry that is no instant, an x coordinate cut short.
        val invalid = listOf(
            keySet(type = "other"), keySet(version = 0), keySet(keys = ""),
            keySet().replace("\"type\"", "\"extra\":1,\"type\""),
            keySet(listed.replace("\"state\"", "\"root\"")),
            keySet(listed.replace("2030-01-01T00:00:00Z", "soon")),
            keySet(listed.replace(state.publicKeyJwk.x, state.publicKeyJwk.x.drop(2))),
        )
        for (text in invalid) assertEquals(text, LoadKeySetResult.Reason.INVALID_KEY_SET, reason(load(text)))
        // The version must exceed the floor: version 2 loads over floor 1 but not over floor 2.
        assertEquals(LoadKeySetResult.Reason.VERSION_TOO_LOW, reason(load(keySet(version = 2), floor = 2)))
    }
}
