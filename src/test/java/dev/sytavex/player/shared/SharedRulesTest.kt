/*
 * Checks that each IPC direction's codes pass only their own allowlist, and how PanelMetrics sizes
 * the panel from screen width, height and density.
 */
package dev.sytavex.player.shared

import dev.sytavex.player.shared.ui.PanelMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedRulesTest {

    /**
     * Reads every static int field by reflection, so a code added to either object changes the
     * counts asserted below.
     */
    private fun codes(of: Any) = of.javaClass.declaredFields.filter { it.type == Int::class.javaPrimitiveType }.map { it.getInt(null) }

    @Test
    fun eachSideAllowsItsOwnCodesOnly() {
        val toShell = codes(PlayerIpc.AgentToShell)
        val toAgent = codes(PlayerIpc.ShellToAgent)
        assertEquals(22, toShell.size)
        assertEquals(4, toAgent.size)
        for (code in toShell) {
            assertTrue(IpcGuard.isAllowed(code, PlayerIpc.AgentToShell.ALLOWLIST))
            assertFalse(IpcGuard.isAllowed(code, PlayerIpc.ShellToAgent.ALLOWLIST))
        }
        for (code in toAgent) {
            assertTrue(IpcGuard.isAllowed(code, PlayerIpc.ShellToAgent.ALLOWLIST))
            assertFalse(IpcGuard.isAllowed(code, PlayerIpc.AgentToShell.ALLOWLIST))
        }
        assertFalse(IpcGuard.isAllowed(PlayerIpc.MSG_REFUSED, PlayerIpc.AgentToShell.ALLOWLIST))
    }

    @Test
    fun panelMetricsScaleWithTheScreen() {
        val phone = PanelMetrics.of(1080, 1920, 3f)
        assertEquals(54f, phone.body)
        assertEquals(64, phone.edge)
        // The phone's column is 1080 − 2 × 64 = 952, the width less both edges, which is under the
        // 30-body cap of 1620.
        assertEquals(952, phone.column)
        assertEquals(210, phone.top)
        // A wide screen caps the column at 30 body sizes.
        assertEquals((PanelMetrics.of(3840, 1080, 1f).body * 30).toInt(), PanelMetrics.of(3840, 1080, 1f).column)
        val none = PanelMetrics.of(0, 0, 1f)
        // A zero-sized screen still gives sizes at or above these floors.
        assertTrue(none.body >= 18f && none.column >= 1 && none.button >= 64)
    }
}
