package dev.sytavex.signing

/**
 * The set of Trusted Keys a Player will accept signatures from, keyed by `kid`.
 */
public class TrustStore private constructor(
    private val keys: MutableMap<String, TrustedKey>,
) {
    public constructor() : this(mutableMapOf())

    /**
     * Add a Trusted Key.
     *
     * @throws IllegalArgumentException on a duplicate keyId. A duplicate is an error, not a merge.
     */
    public fun add(key: TrustedKey) {
        // Checked before writing, so an existing entry is never overwritten.
        require(key.keyId !in keys) { "duplicate keyId in trust store: ${key.keyId}" }
        keys[key.keyId] = key
    }

    public operator fun get(keyId: String): TrustedKey? = keys[keyId]

    /**
     * Results follow insertion order, since mutableMapOf keeps it.
     */
    public fun byPurpose(purpose: KeyPurpose): List<TrustedKey> = keys.values.filter { it.purpose == purpose }

    public val size: Int get() = keys.size

    public companion object {
        /**
         * Build a store from the given roots, each becoming a [KeyPurpose.ROOT] entry
         * with no validity window.
         */
        public fun fromRoots(roots: List<RootKey>): TrustStore {
            val store = TrustStore()
            // A duplicate root keyId throws partway through, and the partly built store is
            // dropped.
            roots.forEach { root ->
                store.add(TrustedKey(root.keyId, KeyPurpose.ROOT, root.publicKey))
            }
            return store
        }
    }
}
