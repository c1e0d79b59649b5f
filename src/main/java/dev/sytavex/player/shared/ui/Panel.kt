package dev.sytavex.player.shared.ui

/**
 * What a panel shows, as data.
 */
data class Panel(
    /** The heading. */
    val title: CharSequence,

    /** A status mark; [Mark.NONE] for none. */
    val mark: Mark = Mark.NONE,

    /** The body, in order. */
    val intro: List<CharSequence> = emptyList(),

    /** A code to show, if any. */
    val code: Code? = null,

    /** A problem to show, if any. */
    val problem: Problem? = null,

    /** The main action, if any. */
    val action: Action? = null,

    /** The other action, if any. */
    val secondary: Action? = null,

    /** Lines in small print. */
    val small: List<CharSequence> = emptyList(),

    /** Where on the screen this sits. */
    val place: Place = Place.MIDDLE,
) {
    /** A button's label and what it runs. */
    class Action(val label: CharSequence, val run: () -> Unit) {
        // Only the label is compared; the lambda is left out.
        override fun equals(other: Any?) = other is Action && other.label.toString() == label.toString()
        /**
         * Built from the same label string as equals, so equal actions get equal hashes. Panels
         * whose buttons differ only in what they run therefore compare equal.
         */
        override fun hashCode() = label.toString().hashCode()
        /**
         * The lambda has no useful text, so only the label is printed.
         */
        override fun toString() = "Action($label)"
    }

    /**
     * NONE stands for no mark, so mark is never null.
     */
    enum class Mark { NONE, DONE, WAITING, ATTENTION }

    /** MIDDLE holds the content in the middle (the default); TOP keeps it at the top. */
    enum class Place { MIDDLE, TOP }

    /** A code as shown and as spoken. */
    data class Code(val shown: String, val spoken: String)

    /** A problem's lines and its code. */
    data class Problem(val lines: List<CharSequence>, val code: CharSequence)
}
