/*
 * Holds an envelope as plain data: the encoded payload and every signature over it, each naming
 * its key, its algorithm and the signature text.
 */
package dev.sytavex.schemas

/** A base64url payload and the signatures over its bytes. */
public data class SignedEnvelope(
    val payload: String,
    val signatures: List<Signature>,
) {
    /** One signature: the key that made it, its algorithm, and the base64url raw signature. */
    public data class Signature(
        val keyId: String,
        val alg: Alg,
        val sig: String,
    ) {
        public enum class Alg { ES256 }
    }
}
