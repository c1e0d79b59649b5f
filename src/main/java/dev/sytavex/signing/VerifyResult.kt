package dev.sytavex.signing

/** Outcome of verifying an envelope. */
public sealed class VerifyResult {
    /** A signature by [keyId], a key for [purpose], verified over [payload]. */
    public class Ok(val keyId: String, val purpose: KeyPurpose, val payload: ByteArray) : VerifyResult()

    /** Refused, with the [reason] why. */
    public data class Refused(val reason: RefusalReason, val detail: String? = null) : VerifyResult()
}
