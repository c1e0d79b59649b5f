package dev.sytavex.player.shared

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

/**
 * The caller-verification check, written once.
 *
 * Three facts are checked and all of them must hold:
 *
 *  1. **The caller is not us.**
 *  2. **The caller's uid belongs to the expected package**, as read from the
 *     system's package list for that uid.
 *  3. **It is signed with our key.**
 */
object IpcGuard {

    /**
     * Sealed, so a `when` over a Verdict must handle both outcomes.
     */
    sealed class Verdict {
        /** The caller is not us, is the expected package, and is signed with our key. */
        data object Trusted : Verdict()

        /** Refused, with the [reason] why. */
        data class Refused(val reason: String) : Verdict()
    }

    /** Whether [what] is on [allowlist]. */
    fun isAllowed(what: Int, allowlist: Set<Int>): Boolean = what in allowlist

    /**
     * Who is on the other end, reduced to a single answer.
     *
     * [expectedPackage] is supplied by the callee, never taken from the caller.
     */
    fun verifyCaller(context: Context, callingUid: Int, expectedPackage: String): Verdict {
        // Checked first because checkSignatures of our own uid against itself always matches, so
        // our own uid must never reach that step.
        if (callingUid == Process.myUid()) {
            return Verdict.Refused("caller is this app, not $expectedPackage")
        }

        // An unknown uid yields null, and orEmpty turns it into an empty array that fails the
        // check below. A shared uid lists several packages, and any one of them matching is
        // enough.
        val packages = context.packageManager.getPackagesForUid(callingUid).orEmpty()
        if (expectedPackage !in packages) {
            val names = packages.toList().ifEmpty { listOf("unknown") }
            return Verdict.Refused(
                "caller uid $callingUid is ${names.joinToString()}, not $expectedPackage",
            )
        }

        // Compared by uid, so every package sharing that uid is covered. Any result but
        // SIGNATURE_MATCH, including an unknown uid, is refused.
        val signatures = context.packageManager.checkSignatures(Process.myUid(), callingUid)
        if (signatures != PackageManager.SIGNATURE_MATCH) {
            return Verdict.Refused(
                "caller $expectedPackage is not signed with this app's key",
            )
        }

        return Verdict.Trusted
    }
}
