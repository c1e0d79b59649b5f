package dev.sytavex.signing

/**
 * Anything that can produce a raw ES256 signature.
 *
 * An in-memory [LocalSigner] is one implementation; others plug in by implementing this interface.
 */
public interface Signer {
    /**
     * The `kid` this key is published under: an opaque identifier that points a Player at the
     * right public key in its trust store.
     */
    public val keyId: String

    /** A signature over [bytes]. */
    public fun sign(bytes: ByteArray): ByteArray
}
