package dev.sytavex.signing

/** Why a verifier refused a signature; [wire] is the reason's string form. */
public enum class RefusalReason(public val wire: String) {
    /**
     * Changing a constant's name leaves these strings as they are; changing a string changes the
     * reason's string form.
     */
    MALFORMED("malformed"),
    UNSUPPORTED_ALG("unsupported-alg"),
    NO_SIGNATURES("no-signatures"),
    UNKNOWN_KEY("unknown-key"),
    WRONG_PURPOSE("wrong-purpose"),
    KEY_EXPIRED("key-expired"),
    BAD_SIGNATURE("bad-signature"),
}
