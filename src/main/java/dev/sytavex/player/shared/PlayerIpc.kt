package dev.sytavex.player.shared

/**
 * The wire contract between the agent and the shell.
 */
object PlayerIpc {

    /** This contract's version. */
    const val VERSION = 2

    /** The oldest peer version this one interoperates with. */
    const val OLDEST_PEER = 1

    /** The permission both services are protected by. */
    const val PERMISSION = "dev.sytavex.player.permission.PLAYER_IPC"
    const val AGENT_PACKAGE = "dev.sytavex.player.agent"
    const val SHELL_PACKAGE = "dev.sytavex.player.shell"
    /**
     * Written out in full rather than built from the package constants, so renaming a package
     * means editing these as well.
     */
    const val AGENT_IPC_SERVICE = "dev.sytavex.player.agent.AgentIpcService"
    const val SHELL_IPC_SERVICE = "dev.sytavex.player.shell.ShellIpcService"

    const val ACTION_BIND_AGENT = "dev.sytavex.player.action.BIND_AGENT"
    const val ACTION_BIND_SHELL = "dev.sytavex.player.action.BIND_SHELL"

    /** The shell's activity. */
    const val SHELL_ACTIVITY = "$SHELL_PACKAGE.ShellActivity"

    /** Reply code for a refused message. */
    const val MSG_REFUSED = -1

    // --- Meta-data keys ---------------------------------------------------

    /** The meta-data key naming what an app speaks. */
    const val META_IPC_SPEAKS = "dev.sytavex.player.ipc.speaks"

    /** The meta-data key naming what an app accepts. */
    const val META_IPC_ACCEPTS = "dev.sytavex.player.ipc.accepts"

    // Bundle keys.
    const val KEY_REQUEST_ID = "requestId"
    const val KEY_OK = "ok"
    const val KEY_ERROR = "error"
    const val KEY_JSON = "json"
    /**
     * Inline only up to MAX_INLINE_BYTES, 128 * 1024 = 131,072 bytes. Anything larger goes under
     * KEY_FD instead.
     */
    const val KEY_BYTES = "bytes"        // small inline payloads
    const val KEY_FD = "fd"              // a file descriptor of the bytes

    /**
     * Payloads up to this size travel inline; anything larger goes as a file.
     *
     * Oversized Binder transactions fail with an opaque TransactionTooLargeException
     * rather than a useful error, so large things must never ride inside a Bundle.
     */
    const val MAX_INLINE_BYTES = 128 * 1024

    /** Cap on a JSON payload, in characters. */
    const val MAX_JSON_CHARS = 64 * 1024

    /** Cap on the hashes in one query. */
    const val MAX_HASHES_PER_QUERY = 500

    /** Reasons a caller is refused, stated the same way by both apps. */
    const val ERROR_CALLER_NOT_TRUSTED = "caller-not-trusted"
    /**
     * Used when a message code is not on the receiving side's ALLOWLIST, as checked by
     * IpcGuard.isAllowed.
     */
    const val ERROR_NOT_ON_ALLOWLIST = "not-on-allowlist"

    /** Messages the shell accepts from the agent. */
    object AgentToShell {
        /**
         * These numbers are the wire values. Changing one breaks peers built with the old number.
         * They run 101 to 122, apart from ShellToAgent's 1 to 4, so a code sent the wrong way
         * matches nothing.
         */
        const val GET_STATE = 101
        const val RELOAD_PRESENTATION = 102
        const val GET_SLOTS = 103
        const val QUERY_FILES = 104
        const val STAGE_BEGIN = 105
        const val STAGE_FILE = 106
        const val STAGE_COMMIT = 107
        const val ACTIVATE = 108
        const val ROLLBACK = 109
        const val CLEAN_UP = 110
        const val SCREENSHOT = 111
        const val EXPORT_CAPTURE = 112
        const val COLLECT_LOGS = 113
        const val SHOW_PAIRING = 114
        const val HIDE_PAIRING = 115
        const val SET_CONTENT_STATE = 116
        const val NOTIFY_UPDATE_PENDING = 117
        const val SET_ANALYTICS = 118
        const val FAULT_RAISED = 119
        const val LIVE_FRAME = 120
        const val APPLY_PRESET = 121
        const val SOFT_RESTORE = 122

        /**
         * Every code must be listed here. One left out is refused by isAllowed even though it has
         * a constant. Order has no meaning in a set.
         */
        val ALLOWLIST: Set<Int> = setOf(
            APPLY_PRESET, SOFT_RESTORE,
            GET_STATE, RELOAD_PRESENTATION, GET_SLOTS, QUERY_FILES,
            STAGE_BEGIN, STAGE_FILE, STAGE_COMMIT, ACTIVATE, ROLLBACK,
            CLEAN_UP, SCREENSHOT, EXPORT_CAPTURE, COLLECT_LOGS,
            SHOW_PAIRING, HIDE_PAIRING, SET_CONTENT_STATE, NOTIFY_UPDATE_PENDING,
            SET_ANALYTICS, FAULT_RAISED, LIVE_FRAME,
        )
    }

    /** Messages the agent accepts from the shell. */
    object ShellToAgent {
        /**
         * Wire values, kept apart from the 101 to 122 range of AgentToShell.
         */
        const val REPORT_FAULT = 1
        const val REPORT_STATE = 2
        const val GET_KIOSK_STATE = 3
        const val REPORT_READY = 4

        /**
         * A new code must be added here too, or it is refused.
         */
        val ALLOWLIST: Set<Int> = setOf(
            REPORT_FAULT, REPORT_STATE, GET_KIOSK_STATE, REPORT_READY,
        )
    }
}
