/*
 * Drives the Fence's consent screen under Robolectric. Each test launches the activity that the
 * package manager lists as the Fence's launcher, answers the system VPN dialog through the shadow
 * activity, and checks the texts shown and what was started next. @Before makes VpnService.prepare
 * return the dialog, so consent is needed unless a test sets null first.
 */
package dev.sytavex.player.fence

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConsentActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The system consent dialog that prepare returns; answer checks that the activity asked for
     * exactly this component.
     */
    private val dialog = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

    @Before
    fun consentNeeded() = ShadowVpnService.setPrepareResult(dialog)

    /** Starts the activity from the launcher intent that the package manager gives for the Fence. */
    private fun launch(): ActivityController<Activity> {
        // Taking the class from the launcher intent also checks that the manifest gives the Fence
        // package a launcher activity; the !! fails the test if it does not.
        val intent = app.packageManager.getLaunchIntentForPackage("dev.sytavex.player.fence")!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs the activity through create, start and resume, and idling the main looper
        // lets posted work, such as the consent request, run before the test looks.
        return Robolectric.buildActivity(type, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun shown(activity: Activity): List<String> =
        views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(activity: Activity, label: String) {
        // single fails unless exactly one button in the tree has the label, so a missing or a
        // duplicated button is caught.
        views(activity.window.decorView).filterIsInstance<Button>().single { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun installShell() {
        val shell = ComponentName("dev.sytavex.player.shell", "dev.sytavex.player.shell.ShellActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(shell)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            shell, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun answer(activity: Activity, result: Int) {
        // Takes the pending startActivityForResult call; the consent dialog is expected under
        // request code 1.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, asked.requestCode)
        assertEquals(dialog.component, asked.intent.component)
        // Returns the answer as the dialog would, with no data intent, and idles so that the
        // activity's reaction runs.
        shadowOf(activity).receiveResult(asked.intent, result, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started service off Robolectric's list, so each call sees only services
     * started since the call before.
     */
    private fun startedFence(): Boolean =
        shadowOf(app).nextStartedService?.component?.className == FenceVpnService::class.java.name

    @Test
    fun askingThenYesWithTheShellOpensIt() {
        installShell()
        val activity = launch().get()
        assertTrue(shown(activity).containsAll(listOf("One question from Android", "Tap OK in the box that Android shows.")))
        val column = views(activity.window.decorView).filterIsInstance<ScrollView>().single().getChildAt(0) as LinearLayout
        assertEquals(Gravity.TOP, column.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        answer(activity, Activity.RESULT_OK)
        assertTrue(startedFence())
        assertTrue(shown(activity).containsAll(listOf("Fence is ready", "Next, open Shell.")))
        tap(activity, "Open Shell")
        assertEquals("dev.sytavex.player.shell", shadowOf(app).nextStartedActivity.`package`)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun yesWithoutTheShellOffersToClose() {
        val activity = launch().get()
        answer(activity, Activity.RESULT_OK)
        assertTrue(shown(activity).contains("Next, install Shell."))
        assertFalse(shown(activity).contains("Open Shell"))
        tap(activity, "Close")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noShowsG80AndAsksAgain() {
        val activity = launch().get()
        answer(activity, Activity.RESULT_CANCELED)
        // A refusal starts no service, and Ask again sends the same dialog request, which answer
        // checks again.
        assertFalse(startedFence())
        assertTrue(shown(activity).containsAll(listOf("Fence was not allowed", "Code G80")))
        tap(activity, "Ask again")
        answer(activity, Activity.RESULT_OK)
        assertTrue(startedFence())
    }

    @Test
    fun aDialogThatCannotStartShowsG81() {
        // Robolectric knows no activity for the dialog component, so with checkActivities on,
        // starting it throws and the screen must show G81.
        shadowOf(app).checkActivities(true)
        val activity = launch().get()
        assertTrue(shown(activity).containsAll(listOf("Fence cannot start", "Code G81")))
    }

    @Test
    fun consentGivenBeforeRaisesTheFence() {
        // A null result means consent was given before, so no dialog is asked for and the service
        // starts at once.
        ShadowVpnService.setPrepareResult(null)
        val activity = launch().get()
        assertTrue(startedFence())
        assertTrue(shown(activity).contains("Fence is ready"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aDebuggableBuildClosesOnceReady() {
        ShadowVpnService.setPrepareResult(null)
        // FLAG_DEBUGGABLE is the only change from the test above, and it makes the ready screen
        // finish itself.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(launch().get().isFinishing)
    }

    @Test
    fun recreatedWhileAskingDoesNotAskAgain() {
        val controller = launch()
        // The first instance has asked; after recreate the new one shows the same prompt but must
        // not ask a second time.
        assertTrue(shadowOf(controller.get()).nextStartedActivityForResult != null)
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(controller.get()).contains("One question from Android"))
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }
}
