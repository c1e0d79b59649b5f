package dev.sytavex.signing

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * A [Signer] whose private key lives in process memory. Other key stores plug in through
 * [Signer], and the keyId is what points a Player at the right public key.
 */
public class LocalSigner private constructor(
    override val keyId: String,
    private val privateKey: PrivateKey,
    public val publicKeyJwk: EcPublicKeyJwk,
) : Signer {

    override fun sign(bytes: ByteArray): ByteArray = Es256.sign(privateKey, bytes)

    public companion object {
        /** Generate a fresh P-256 key. No record of it is written anywhere. */
        public fun generate(keyId: String): LocalSigner {
            // "secp256r1" is the NIST P-256 curve, the one ES256 signs over. The cast below holds
            // because this generator is "EC".
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            // The constructor is private, so every LocalSigner holds a freshly generated key, and
            // its JWK is derived once here.
            return LocalSigner(
                keyId = keyId,
                privateKey = pair.private,
                publicKeyJwk = Es256.jwkFromPublicKey(pair.public as ECPublicKey),
            )
        }
    }
}
