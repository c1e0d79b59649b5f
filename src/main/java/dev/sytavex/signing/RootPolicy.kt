package dev.sytavex.signing

/**
 * Which roots a Player may pin is decided by which kind of Player it is, not by anything in the
 * root itself.
 *
 * The `-dev` keyId suffix marks a root that signs only bundles meant for development. A release
 * Player must not pin one, and a development Player pins only such roots.
 */
public object RootPolicy {

    /**
     * The match is case-sensitive: "root-DEV" counts as a release root.
     */
    public const val DEVELOPMENT_SUFFIX: String = "-dev"

    /** The Player kind that is deciding which roots to pin. */
    public enum class Channel { DEVELOPMENT, RELEASE }

    /** True if this root signs development bundles by the `-dev` convention. */
    public fun isDevelopmentKeyId(keyId: String): Boolean = keyId.endsWith(DEVELOPMENT_SUFFIX)

    /** True if a Player of this [channel] may pin a root with this [keyId]. */
    public fun accepts(channel: Channel, keyId: String): Boolean = when (channel) {
        // The two channels split keyIds exactly, so every keyId is accepted by exactly one
        // channel.
        Channel.DEVELOPMENT -> isDevelopmentKeyId(keyId)
        Channel.RELEASE -> !isDevelopmentKeyId(keyId)
    }

    /**
     * The roots a Player of this [channel] will actually pin.
     *
     * @throws IllegalArgumentException if the pin set is empty or names a root outside [channel].
     */
    public fun pin(channel: Channel, roots: List<RootKey>): List<RootKey> {
        // With no roots, a Player would trust nothing.
        require(roots.isNotEmpty()) { "a Player needs at least one root" }
        // All offenders are collected so the error names every one, not just the first.
        val refused = roots.filterNot { accepts(channel, it.keyId) }
        require(refused.isEmpty()) {
            "a ${channel.name.lowercase()} Player may not pin ${refused.joinToString { it.keyId }}"
        }
        // Duplicate keyIds pass here; TrustStore.add rejects them.
        return roots
    }

    /** Build the [TrustStore] for a Player of this [channel]. */
    public fun trustStore(channel: Channel, roots: List<RootKey>): TrustStore =
        TrustStore.fromRoots(pin(channel, roots))
}
