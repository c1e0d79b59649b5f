package dev.sytavex.signing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The purpose a signing key is authorized for. Wire-stable lowercase names.
 */
@Serializable
public enum class KeyPurpose(public val wire: String) {
    /**
     * fromWire matches on these names, so renaming one breaks existing serialized documents.
     */
    @SerialName("root") ROOT("root"),
    @SerialName("state") STATE("state"),
    @SerialName("privileged") PRIVILEGED("privileged"),
    @SerialName("package") PACKAGE("package"),
    @SerialName("release") RELEASE("release");

    public companion object {
        /** Returns the purpose for a wire name, or null if unknown. */
        public fun fromWire(value: String): KeyPurpose? = entries.firstOrNull { it.wire == value }
    }
}
