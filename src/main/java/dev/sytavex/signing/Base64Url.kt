package dev.sytavex.signing

import java.util.Base64

/// base64url without padding (RFC 4648 section 5).
object Base64Url {
    private val ALPHABET = Regex("^[A-Za-z0-9_-]+$")
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    // Input must match the alphabet and re-encode to the same text, so only the
    // canonical, unpadded form decodes.
    private val decoder = Base64.getUrlDecoder()

    fun encode(bytes: ByteArray): String = encoder.encodeToString(bytes)

    fun decode(text: String): ByteArray? {
        // Empty text is refused, so an empty payload never decodes, although encode of an empty
        // array gives empty text.
        if (text.isEmpty() || !ALPHABET.matches(text)) return null
        val decoded = try {
            decoder.decode(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // Leftover bits that aren't zero still decode but re-encode differently, so such text is
        // refused.
        return if (encoder.encodeToString(decoded) == text) decoded else null
    }
}
