package dev.sytavex.player.shared.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Launching the successor app, and knowing whether there is one to launch.
 */
object NextApp {

    private const val TAG = "UsherNextApp"

    /** True when the app has a launch entry point. */
    fun present(context: Context, packageName: String): Boolean =
        launchIntent(context, packageName) != null

    /** Launch the app; true when it could be opened. */
    fun open(activity: Activity, packageName: String): Boolean {
        // With no launch entry, nothing is attempted and the result is false.
        val intent = launchIntent(activity, packageName) ?: return false
        return try {
            activity.startActivity(intent)
            true
        } catch (e: RuntimeException) {
            // Only the exception's class name is logged.
            Log.w(
                TAG,
                "the next app could not be opened (${e.javaClass.simpleName})",
            )
            // Failures such as ActivityNotFoundException or SecurityException are
            // RuntimeExceptions, so the caller gets false rather than a crash.
            false
        }
    }

    /**
     * present() and open() share this lookup, so they always agree on whether an app can be
     * launched.
     */
    private fun launchIntent(context: Context, packageName: String): Intent? = try {
        context.packageManager.getLaunchIntentForPackage(packageName)
    } catch (_: RuntimeException) {
        // A package that cannot be resolved counts as having no launch entry.
        null
    }
}
