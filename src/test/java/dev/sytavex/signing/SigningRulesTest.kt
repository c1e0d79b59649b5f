/*
 * Checks the rules beneath envelopes: which root ids each channel pins, which purpose signs each
 * command, ES256 signing and JWK conversion, the JSON depth limit, and strict base64url decoding.
 */
package dev.sytavex.signing

import java.security.interfaces.ECPublicKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SigningRulesTest {

    private val jwk = LocalSigner.generate("any").publicKeyJwk

    @Test
    fun rootsArePinnedByChannel() {
        val release = listOf(RootKey("root-1", jwk), RootKey("root-DEV", jwk))
        val development = listOf(RootKey("root-dev", jwk), RootKey("old-dev", jwk))
        val mixed = assertThrows(IllegalArgumentException::class.java) {
            RootPolicy.pin(RootPolicy.Channel.RELEASE, release + development)
        }
        // The error lists both development ids in the order given; root-DEV, kept by release
        // below, shows that upper case is not taken for one.
        assertTrue(mixed.message!!.contains("root-dev, old-dev"))
        assertThrows(IllegalArgumentException::class.java) { RootPolicy.pin(RootPolicy.Channel.DEVELOPMENT, release.take(1)) }
        assertThrows(IllegalArgumentException::class.java) { RootPolicy.pin(RootPolicy.Channel.RELEASE, emptyList()) }
        assertEquals(development, RootPolicy.pin(RootPolicy.Channel.DEVELOPMENT, development))
        val store = RootPolicy.trustStore(RootPolicy.Channel.RELEASE, release)
        assertEquals(listOf("root-1", "root-DEV"), store.byPurpose(KeyPurpose.ROOT).map { it.keyId })
    }

    @Test
    fun commandsNameThePurposeThatSignsThem() {
        assertEquals(KeyPurpose.STATE, CommandPurpose.of("screenshot"))
        assertEquals(KeyPurpose.PRIVILEGED, CommandPurpose.of("wipe.factory"))
        // A command name in the wrong case maps to no purpose.
        assertNull(CommandPurpose.of("Reboot"))
    }

    @Test
    fun es256SignsRawAndConvertsJwk() {
        val signer = LocalSigner.generate("k")
        val signature = signer.sign(byteArrayOf(1, 2, 3))
        // A raw ES256 signature is r and s as two 32-byte numbers, 64 bytes in all, not DER.
        assertEquals(64, signature.size)
        assertTrue(Es256.verify(signer.publicKeyJwk, byteArrayOf(1, 2, 3), signature))
        assertFalse(Es256.verify(signer.publicKeyJwk, byteArrayOf(1, 2), signature))
        assertEquals(signer.publicKeyJwk, Es256.jwkFromPublicKey(Es256.publicKeyFromJwk(signer.publicKeyJwk) as ECPublicKey))
        // A key on another curve, or one with a 31-byte x coordinate, gives null instead of a key.
        assertNull(Es256.publicKeyFromJwk(jwk.copy(crv = "P-384")))
        assertNull(Es256.publicKeyFromJwk(jwk.copy(x = Base64Url.encode(Base64Url.decode(jwk.x)!!.copyOf(31)))))
        // Leading zeros and a set high bit survive the trip through DER.
        val raw = ByteArray(32).also { it[31] = 5 } + ByteArray(32) { 0x80.toByte() }
        assertArrayEquals(raw, Es256.derToRaw(Es256.rawToDer(raw)))
    }

    @Test
    fun jsonDepthIsBounded() {
        // Depth 1 refuses the nested array, brackets inside a string do not count, and 100,000
        // open brackets give null rather than an error.
        assertNull(BoundedJson.parseOrNull("[[1]]", 1))
        assertNotNull(BoundedJson.parseOrNull("[[1]]", 2))
        assertNotNull(BoundedJson.parseOrNull("""{"a":"[[\"{{"}""", 1))
        assertNull(BoundedJson.parseOrNull("[".repeat(100_000), BoundedJson.DOCUMENT_DEPTH))
    }

    @Test
    fun base64UrlDecodesOnlyTheCanonicalForm() {
        assertArrayEquals("a".toByteArray(), Base64Url.decode("YQ"))
        // Padding, trailing bits that are not zero, the + and / alphabet and spaces all give null.
        for (text in listOf("YQ==", "YR", "+/8", "", "Y Q")) assertNull(text, Base64Url.decode(text))
        // The characters - and _ stand for 62 and 63, so -_8 gives the bytes 0xFB and 0xFF.
        assertArrayEquals(byteArrayOf(-5, -1), Base64Url.decode("-_8"))
    }
}
