/*
 * Walks the user through letting this app act as the device VPN. ask() calls VpnService.prepare:
 * if consent was already given it starts FenceVpnService at once; otherwise it shows a waiting
 * panel and launches the system's consent dialog, whose answer arrives in onActivityResult.
 * ConsentSteps turns each outcome into a State, and show() records that state and builds the
 * matching Panel for the single PanelView. Only the asking state is saved across recreation, so a
 * recreated activity that is waiting for an answer shows its panel again without launching the
 * dialog a second time. The refused and unavailable panels offer a button that runs ask() again.
 */
package dev.sytavex.player.fence

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.player.shared.ui.NextApp
import dev.sytavex.player.shared.ui.Panel
import dev.sytavex.player.shared.ui.PanelView

public class ConsentActivity : Activity() {

    /**
     * Created in onCreate before any call to show(), which needs it to be initialised.
     */
    private lateinit var view: PanelView
    /**
     * The last state passed to show(); only onSaveInstanceState reads it.
     */
    private var state: ConsentSteps.State = ConsentSteps.State.ASKING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = PanelView(this)
        setContentView(view)
        // Recreated while asking: show the asking panel again
        // instead of putting the question anew
        if (savedInstanceState?.getBoolean(ASKING) == true) {
            // The dialog launched earlier is still on top, and its answer still comes back through
            // onActivityResult with REQUEST, so only the panel needs rebuilding.
            show(ConsentSteps.State.ASKING)
            return
        }
        ask()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only ASKING survives recreation; after READY, REFUSED or UNAVAILABLE the new instance
        // calls ask() from the start.
        outState.putBoolean(ASKING, state == ConsentSteps.State.ASKING)
    }

    /** Asks the system whether the Fence may be the VPN; if the
     *  system will not say, or the question cannot be put, the
     *  Fence is shown as unavailable. */
    private fun ask() {
        // prepare returns null when this app already holds VPN consent, or an Intent for the
        // system's consent dialog when it does not.
        val question = try {
            VpnService.prepare(this)
        } catch (e: RuntimeException) {
            Log.w(TAG, "the system would not say whether the Fence may be the VPN (${e.javaClass.simpleName})")
            show(ConsentSteps.State.UNAVAILABLE)
            return
        }
        // The argument is never null here, so onOpen yields only ASKING or READY; UNAVAILABLE
        // comes only from the two catch blocks.
        val at = ConsentSteps.onOpen(question != null)
        if (question == null) {
            // Allowed before: stand the Fence up again
            raise()
            // Development builds close at once once the Fence is ready
            if (ConsentSteps.closesAtOnce(at, developmentBuild())) {
                finish()
                return
            }
            // In a build that is not debuggable, the READY panel stays up so the user can move on
            // to the Shell.
            show(at)
            return
        }
        // Our panel stands behind the system's question
        show(at)
        // The ASKING panel is already showing, so if the launch throws it is replaced by the
        // UNAVAILABLE panel.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(question, REQUEST)
        } catch (e: RuntimeException) {
            Log.w(TAG, "the system's question could not be put (${e.javaClass.simpleName})")
            show(ConsentSteps.State.UNAVAILABLE)
        }
    }

    @Deprecated("The system's consent dialog only answers this way.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode != REQUEST) return
        // Only RESULT_OK counts as consent; any other result, including the user cancelling, leads
        // to REFUSED.
        val answered = ConsentSteps.onAnswer(resultCode == RESULT_OK)
        if (answered == ConsentSteps.State.READY) raise()
        else Log.i(TAG, "the Fence was not allowed to be the VPN")
        show(answered)
    }

    /** Stands the Fence up by starting its VPN service. */
    private fun raise() {
        // FenceVpnService raises the tunnel on every start command, so this runs again on each
        // successful open or answer.
        startService(Intent(this, FenceVpnService::class.java))
    }

    private fun show(now: ConsentSteps.State) {
        state = now
        val fence = getString(dev.sytavex.player.shared.R.string.usher_app_fence)
        val shell = getString(dev.sytavex.player.shared.R.string.usher_app_shell)
        // Only REFUSED and UNAVAILABLE carry a code, which is formatted into the problem_code
        // string; for ASKING and READY this is null.
        val problem = now.code?.let { getString(R.string.problem_code, it) }
        val panel = when (now) {
            // underAndroidsBox holds for ASKING, so this panel is placed at the top, clear of the
            // system's dialog.
            ConsentSteps.State.ASKING -> Panel(
                title = getString(R.string.asking_title),
                mark = Panel.Mark.WAITING,
                intro = listOf(
                    getString(R.string.asking_tap_ok),
                    getString(R.string.asking_why, fence, shell),
                ),
                // Keep clear of the system's dialog while it is asking
                place = if (ConsentSteps.underAndroidsBox(now)) Panel.Place.TOP
                    else Panel.Place.MIDDLE,
            )
            // Whether the Shell is installed is checked each time this panel is built, so showing
            // it again reflects a Shell installed in the meantime.
            ConsentSteps.State.READY -> {
                // What follows depends on whether the Shell is installed
                when (ConsentSteps.next(NextApp.present(this, PlayerIpc.SHELL_PACKAGE))) {
                    ConsentSteps.Next.OPEN_SHELL -> Panel(
                        title = getString(R.string.ready_title, fence),
                        mark = Panel.Mark.DONE,
                        intro = listOf(
                            getString(R.string.ready_line),
                            getString(R.string.ready_open_next, shell),
                        ),
                        action = Panel.Action(getString(R.string.action_open_app, shell)) {
                            // The activity closes only when NextApp.open reports success;
                            // otherwise this panel stays up and the button can be tried again.
                            if (NextApp.open(this, PlayerIpc.SHELL_PACKAGE)) finish()
                        },
                    )
                    ConsentSteps.Next.INSTALL_SHELL -> Panel(
                        title = getString(R.string.ready_title, fence),
                        mark = Panel.Mark.DONE,
                        intro = listOf(
                            getString(R.string.ready_line),
                            getString(R.string.ready_install_next, shell),
                        ),
                        // Nothing to open from here: offer to close
                        secondary = Panel.Action(getString(R.string.action_close)) { finish() },
                    )
                }
            }
            // Asking again reruns prepare, which may launch the system's dialog once more or find
            // that consent is now given.
            ConsentSteps.State.REFUSED -> Panel(
                title = getString(R.string.refused_title, fence),
                mark = Panel.Mark.ATTENTION,
                intro = listOf(getString(R.string.asking_why, fence, shell)),
                problem = Panel.Problem(
                    lines = listOf(
                        getString(R.string.refused_line, shell),
                        getString(R.string.refused_do),
                    ),
                    code = problem.orEmpty(),
                ),
                action = Panel.Action(getString(R.string.action_ask_again)) { ask() },
            )
            ConsentSteps.State.UNAVAILABLE -> Panel(
                title = getString(R.string.unavailable_title, fence),
                mark = Panel.Mark.ATTENTION,
                problem = Panel.Problem(
                    lines = listOf(getString(R.string.unavailable_line)),
                    code = problem.orEmpty(),
                ),
                action = Panel.Action(getString(R.string.action_ask_again)) { ask() },
            )
        }
        // Every branch of the when yields a Panel, so each call ends by handing exactly one to the
        // view.
        view.show(panel)
    }

    /** Whether this is a debuggable build. */
    private fun developmentBuild() =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private companion object {
        const val TAG = "UsherFence"
        /**
         * Matched in onActivityResult to pick out the answer to the consent dialog.
         */
        const val REQUEST = 1
        /**
         * Bundle key under which onSaveInstanceState records whether the question was still open.
         */
        const val ASKING = "asking"
    }
}
