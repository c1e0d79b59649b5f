package dev.sytavex.signing

import dev.sytavex.schemas.KeySet

/** Outcome of loading a key set. */
public sealed class LoadKeySetResult {
    /** The envelope validated; [trust] holds the keys. */
    public data class Ok(val keySet: KeySet, val trust: TrustStore) : LoadKeySetResult()

    /** Refused, with a deterministic reason. */
    public data class Refused(val reason: Reason, val detail: String? = null) : LoadKeySetResult()

    /** Stable refusal reasons. */
    public enum class Reason(public val wire: String) {
        /**
         * Covers every envelope verification refusal. The envelope's own reason is carried in
         * detail.
         */
        BAD_ROOT_SIGNATURE("bad-root-signature"),
        INVALID_KEY_SET("invalid-key-set"),
        VERSION_TOO_LOW("version-too-low"),
    }
}
