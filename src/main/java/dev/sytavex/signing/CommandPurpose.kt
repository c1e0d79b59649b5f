package dev.sytavex.signing

/// The purpose that may sign each command.
object CommandPurpose {

    /**
     * A command absent from this map gets no purpose, so no key may sign it. Moving a command
     * between groups changes which keys are accepted for it.
     */
    private val table: Map<String, KeyPurpose> = mapOf(
        // state
        "reboot" to KeyPurpose.STATE,
        "screenshot" to KeyPurpose.STATE,
        "capture.upload" to KeyPurpose.STATE,
        "logs.collect" to KeyPurpose.STATE,
        "presentation.reload" to KeyPurpose.STATE,
        "liveview.start" to KeyPurpose.STATE,
        "liveview.continue" to KeyPurpose.STATE,
        "liveview.stop" to KeyPurpose.STATE,
        // privileged
        "restore.soft" to KeyPurpose.PRIVILEGED,
        "wipe.factory" to KeyPurpose.PRIVILEGED,
        "firmware.install" to KeyPurpose.PRIVILEGED,
        "debug.session" to KeyPurpose.PRIVILEGED,
    )

    /** The purpose that signs [name], or null for a name outside the fixed set. */
    fun of(name: String): KeyPurpose? = table[name]

    /** Every name in the fixed set. */
    val knownNames: Set<String> get() = table.keys
}
