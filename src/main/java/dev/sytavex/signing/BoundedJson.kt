package dev.sytavex.signing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/// Parses JSON only after checking that its nesting stays within a limit, so deeply
/// nested input is refused instead of overflowing the stack of the recursive parser.
object BoundedJson {
    /// Nesting limits for the documents parsed here.
    const val ENVELOPE_DEPTH = 8
    const val MANIFEST_DEPTH = 64
    const val DOCUMENT_DEPTH = 32

    /// The parsed tree, or `null` when the input is too deeply nested or isn't JSON.
    fun parseOrNull(text: String, maxDepth: Int): JsonElement? {
        if (!withinDepth(text, maxDepth)) return null
        return try {
            Json.parseToJsonElement(text)
        } catch (_: IllegalArgumentException) {
            // Malformed input.
            null
        } catch (_: StackOverflowError) {
            // A parse that still runs out of stack is a refusal, not a crash.
            null
        }
    }

    /**
     * Bytes that aren't valid UTF-8 become replacement characters rather than an error.
     */
    fun parseOrNull(bytes: ByteArray, maxDepth: Int): JsonElement? =
        parseOrNull(bytes.toString(Charsets.UTF_8), maxDepth)

    /// True while no container nests deeper than [maxDepth]. Tracks brackets only, out of
    /// string literals, so a `{` or `[` inside a string never counts as depth. A closing
    /// bracket with nothing open is ignored rather than taking the depth below zero.
    fun withinDepth(text: String, maxDepth: Int): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        // This scan is a flat loop with no recursion, so deep input can't overflow the stack here.
        for (c in text) {
            if (inString) {
                when {
                    // The character after a backslash is skipped, so an escaped quote doesn't end
                    // the string.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '[', '{' -> {
                    depth += 1
                    // Depth counts open containers: "[[1]]" reaches 2, so a limit of 1 refuses it.
                    if (depth > maxDepth) return false
                }
                ']', '}' -> if (depth > 0) depth -= 1
            }
        }
        // Unbalanced or unterminated text still passes this check and is left for the parser to
        // reject.
        return true
    }
}
