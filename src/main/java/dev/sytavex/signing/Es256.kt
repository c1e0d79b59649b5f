package dev.sytavex.signing

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * ES256 (ECDSA P-256 / SHA-256) over the JWS **raw signature** form (two 32-byte big-endian
 * integers r‖s), backed by the JVM default security provider.
 *
 * The JDK only produces/consumes ASN.1/DER signatures, so this converts to/from the raw r‖s form
 * JWS requires.
 */
public object Es256 {

    /**
     * P-256 coordinates and the ECDSA r and s values are each 32 bytes (256 bits), so a raw
     * signature is 64 bytes.
     */
    private const val COORDINATE_BYTES = 32

    /**
     * Resolved once, on first use, from the default provider's named-curve parameters.
     */
    private val p256: ECParameterSpec by lazy {
        val params = AlgorithmParameters.getInstance("EC")
        params.init(ECGenParameterSpec("secp256r1"))
        params.getParameterSpec(ECParameterSpec::class.java)
    }

    /** Decodes a JWK public key (kty=EC, crv=P-256) into a [PublicKey], or null if malformed. */
    public fun publicKeyFromJwk(jwk: EcPublicKeyJwk): PublicKey? {
        if (jwk.kty != "EC" || jwk.crv != "P-256") return null
        val x = Base64Url.decode(jwk.x) ?: return null
        val y = Base64Url.decode(jwk.y) ?: return null
        // Exactly 32 bytes each. JWK coordinates keep their leading zeros, so shorter encodings
        // are refused rather than padded.
        if (x.size != COORDINATE_BYTES || y.size != COORDINATE_BYTES) return null
        return try {
            // Provider exceptions for bad key material become null instead of propagating.
            KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), p256))
        } catch (e: Exception) {
            null
        }
    }

    /** Encodes a P-256 public key as a JWK with fixed 32-byte big-endian coordinates. */
    public fun jwkFromPublicKey(key: ECPublicKey): EcPublicKeyJwk =
        EcPublicKeyJwk(
            x = Base64Url.encode(fixedLength(key.w.affineX)),
            y = Base64Url.encode(fixedLength(key.w.affineY)),
        )

    /** Verifies a 64-byte raw ES256 signature over [data]. Validation only — never throws. */
    public fun verify(publicKey: EcPublicKeyJwk, data: ByteArray, rawSignature: ByteArray): Boolean {
        // Length is checked first, so a short or long signature is refused before any key
        // decoding.
        if (rawSignature.size != COORDINATE_BYTES * 2) return false
        val keyObj = publicKeyFromJwk(publicKey) ?: return false
        return try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(keyObj)
            sig.update(data)
            // The JDK verifier accepts only DER, so the raw r‖s form is converted first.
            sig.verify(rawToDer(rawSignature))
        } catch (e: Exception) {
            false
        }
    }

    /** Signs [data] with a P-256 private key, returning the 64-byte raw r‖s signature. */
    public fun sign(privateKey: PrivateKey, data: ByteArray): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey)
        sig.update(data)
        // The JDK returns DER, which varies in length; it is converted to the fixed 64-byte form.
        return derToRaw(sig.sign())
    }

    /**
     * toByteArray is two's complement. A value with the top bit set gains a 0x00 sign byte (33
     * bytes), so one is dropped. A small value is shorter, e.g. 0x01 becomes 31 zero bytes then
     * 0x01.
     */
    private fun fixedLength(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        return when {
            bytes.size == COORDINATE_BYTES -> bytes
            bytes.size > COORDINATE_BYTES -> bytes.copyOfRange(bytes.size - COORDINATE_BYTES, bytes.size)
            else -> ByteArray(COORDINATE_BYTES - bytes.size) + bytes
        }
    }

    // --- DER <-> raw r||s conversion ---

    /** Converts a fixed 64-byte r‖s signature into ASN.1 DER. */
    internal fun rawToDer(raw: ByteArray): ByteArray {
        val r = derInteger(raw.copyOfRange(0, COORDINATE_BYTES))
        val s = derInteger(raw.copyOfRange(COORDINATE_BYTES, COORDINATE_BYTES * 2))
        val seq = r + s
        // 0x30 is the SEQUENCE tag. Each INTEGER is at most 2+33 bytes, so the body is at most 70
        // and always takes a one-byte length.
        return byteArrayOf(0x30) + derLength(seq.size) + seq
    }

    /** Converts an ASN.1 DER signature into the fixed 64-byte r‖s form. */
    internal fun derToRaw(der: ByteArray): ByteArray {
        // Only SEQUENCE { INTEGER r, INTEGER s } is parsed. Malformed input throws rather than
        // returning null.
        require(der[0] == 0x30.toByte()) { "not a DER sequence" }
        // Skips the tag and a short- or long-form sequence length.
        var offset = 1 + derLengthSize(der, 1)
        require(der[offset] == 0x02.toByte()) { "expected INTEGER r" }
        // The INTEGER length is read as one short-form byte, which is enough for values of up to
        // 33 bytes.
        val rLen = der[offset + 1].toInt() and 0xFF
        val rBytes = der.copyOfRange(offset + 2, offset + 2 + rLen)
        offset += 2 + rLen
        require(der[offset] == 0x02.toByte()) { "expected INTEGER s" }
        val sLen = der[offset + 1].toInt() and 0xFF
        val sBytes = der.copyOfRange(offset + 2, offset + 2 + sLen)
        // Signum 1 reads the bytes as unsigned, so the DER 0x00 sign pad is absorbed.
        return fixedLength(BigInteger(1, rBytes)) + fixedLength(BigInteger(1, sBytes))
    }

    private fun derInteger(unsigned: ByteArray): ByteArray {
        // strip leading zero bytes (keep at least one)
        var start = 0
        // At least one byte is kept, so an all-zero value encodes as a single 0x00.
        while (start < unsigned.size - 1 && unsigned[start].toInt() == 0) start++
        var body = unsigned.copyOfRange(start, unsigned.size)
        if (body.isEmpty()) body = byteArrayOf(0)
        // prepend a zero byte if the high bit is set (would otherwise read as negative)
        if (body[0].toInt() and 0x80 != 0) body = byteArrayOf(0) + body
        return byteArrayOf(0x02) + derLength(body.size) + body
    }

    /**
     * Short form below 128. Otherwise 0x81 plus one byte, which holds lengths up to 255.
     */
    private fun derLength(n: Int): ByteArray =
        if (n < 0x80) byteArrayOf(n.toByte()) else byteArrayOf(0x81.toByte(), n.toByte())

    /**
     * Long form: 0x8N means N further length bytes, e.g. 0x81 gives a 2-byte length field.
     */
    private fun derLengthSize(der: ByteArray, at: Int): Int =
        if ((der[at].toInt() and 0xFF) < 0x80) 1 else 1 + (der[at].toInt() and 0x7F)
}
