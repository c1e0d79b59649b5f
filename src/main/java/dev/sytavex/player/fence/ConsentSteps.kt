package dev.sytavex.player.fence

/** The decisions of the consent flow, apart from the activity
 *  that acts them out. */
public object ConsentSteps {

    /**
     * code is null for states that are not problems, and non-null codes are shown on the panel.
     */
    public enum class State(public val code: String?) {
        /** The system's question is being asked */
        ASKING(null),
        /** The Fence may be the VPN */
        READY(null),
        /** The system's question was answered with "no" */
        REFUSED("G80"),
        /** The system's question could not be asked */
        UNAVAILABLE("G81"),
    }

    /**
     * mustAsk is true when the system still has a question to put, false when consent was given
     * before.
     */
    public fun onOpen(mustAsk: Boolean?): State = when (mustAsk) {
        true -> State.ASKING
        false -> State.READY
        // The system would not say whether the Fence may be the VPN
        null -> State.UNAVAILABLE
    }

    /**
     * Any answer other than ok, including a dismissed dialog, ends in REFUSED.
     */
    public fun onAnswer(ok: Boolean): State =
        if (ok) State.READY else State.REFUSED

    /** Whether the panel must keep clear of the system's dialog. */
    public fun underAndroidsBox(state: State): Boolean =
        state == State.ASKING

    /** What follows once the Fence is ready. */
    public enum class Next { OPEN_SHELL, INSTALL_SHELL }

    /** Open the Shell if it is installed, else ask for it to be installed. */
    public fun next(shellInstalled: Boolean): Next =
        if (shellInstalled) Next.OPEN_SHELL else Next.INSTALL_SHELL

    /** Whether the activity closes at once: only in a development
     *  build, and only once the Fence is ready. */
    public fun closesAtOnce(state: State, developmentBuild: Boolean): Boolean =
        developmentBuild && state == State.READY
}
