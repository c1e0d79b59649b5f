/*
 * Exercises the Fence's VPN service and its IFence binder under Robolectric, with ShadowVpnBuilder
 * recording the builder's calls and carrying packets through a FIFO. Each test starts with consent
 * given and a clean builder, and lowers the Tunnel afterwards, because Tunnel is reached
 * statically and its state outlives any one service. Tests install the Shell under SHELL_UID,
 * start FenceVpnService or bind FenceService as a chosen uid, then read the outcome from
 * Tunnel.status.
 */
package dev.sytavex.player.fence

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Process
import dev.sytavex.player.shared.FenceIpc
import dev.sytavex.player.shared.IFence
import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.stubs.ShadowVpnBuilder
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class FenceServicesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun consentGiven() {
        ShadowVpnService.setPrepareResult(null)
        ShadowVpnBuilder.reset()
    }

    @After
    fun lower() = Tunnel.lower()

    private fun installShell() {
        // Installs the Shell under SHELL_UID and maps that uid back to the package, as a lookup of
        // the caller's uid needs.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PlayerIpc.SHELL_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PlayerIpc.SHELL_PACKAGE; uid = SHELL_UID }
        })
        shadowOf(app.packageManager).setPackagesForUid(SHELL_UID, PlayerIpc.SHELL_PACKAGE)
    }

    /** FenceVpnService, started by intent as ConsentActivity and Tunnel.ensure start it. */
    private fun startVpn() =
        Robolectric.buildService(FenceVpnService::class.java, Intent(app, FenceVpnService::class.java))
            .create().startCommand(0, 1).get()

    /** The binder that FenceService gives for BIND_FENCE, found through the manifest, called as [uid]. */
    private fun bind(uid: Int = SHELL_UID): IFence {
        // Resolving first checks that the manifest routes ACTION_BIND for FenceIpc.PACKAGE to
        // FenceIpc.SERVICE; the service is then built directly.
        val intent = Intent(FenceIpc.ACTION_BIND).setPackage(FenceIpc.PACKAGE)
        val service = app.packageManager.resolveService(intent, 0)!!.serviceInfo
        assertEquals(FenceIpc.SERVICE, service.name)
        // Calls on the returned interface see this uid as the caller until it is set again.
        ShadowBinder.setCallingUid(uid)
        return IFence.Stub.asInterface(Robolectric.buildService(FenceService::class.java, intent).create().get().onBind(intent))
    }

    private fun count(key: String) = Tunnel.status().getLong(key)

    private fun lastDrop() = Tunnel.status().getString(FenceIpc.KEY_LAST_DROP)

    /** Sends [packet] through the tunnel and waits until the reader has set lastDrop, its last step. */
    private fun sendAndWait(packet: ByteArray) {
        // The reader is another thread, so the test polls lastDrop, which names each dropped
        // packet; a packet just like the previous one leaves it unchanged, and the loop then waits
        // the full 5 seconds.
        val before = lastDrop()
        ShadowVpnBuilder.send(packet)
        val until = System.currentTimeMillis() + 5000
        while (lastDrop() == before && System.currentTimeMillis() < until) Thread.sleep(10)
    }

    @Test
    fun theTunnelFencesTheShellAndCountsWhatItSends() {
        installShell()
        val vpn = startVpn()
        assertEquals(FenceIpc.STATE_UP, Tunnel.status().getString(FenceIpc.KEY_STATE))
        assertEquals(listOf("198.18.0.1/32", "fd75:7368:6572:6f73::1/128"), ShadowVpnBuilder.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes)
        assertEquals(listOf(FenceIpc.TUNNEL_RESOLVER_V4, FenceIpc.TUNNEL_RESOLVER_V6), ShadowVpnBuilder.dnsServers)
        assertEquals(listOf(PlayerIpc.SHELL_PACKAGE), ShadowVpnBuilder.allowed)

        val lookups = count(FenceIpc.KEY_DROPPED_LOOKUPS)
        sendAndWait(Packets4.make(protocol = 17, destination = byteArrayOf(198.toByte(), 18, 0, 2), port = 53))
        assertEquals(lookups + 1, count(FenceIpc.KEY_DROPPED_LOOKUPS))
        assertEquals("lookup 198.18.0.2:53", lastDrop())
        val tcp = count(FenceIpc.KEY_DROPPED_TCP)
        sendAndWait(Packets4.make(protocol = 6, destination = byteArrayOf(203.toByte(), 0, 113, 7), port = 443))
        assertEquals(tcp + 1, count(FenceIpc.KEY_DROPPED_TCP))
        assertEquals("tcp 203.0.113.7:443", lastDrop())

        // onRevoke is Android's call when the VPN permission is taken away; the tunnel must then
        // report down and be closed.
        vpn.onRevoke()
        assertEquals(FenceIpc.STATE_DOWN, Tunnel.status().getString(FenceIpc.KEY_STATE))
        assertTrue(ShadowVpnBuilder.lowered)
    }

    @Test
    fun theTunnelStaysDownWithoutTheShellOrConsent() {
        // Without the Shell the state is STATE_NO_SHELL; with the Shell but prepare returning an
        // intent it is STATE_NEEDS_CONSENT.
        startVpn()
        assertEquals(FenceIpc.STATE_NO_SHELL, Tunnel.status().getString(FenceIpc.KEY_STATE))
        installShell()
        ShadowVpnService.setPrepareResult(Intent())
        startVpn()
        assertEquals(FenceIpc.STATE_NEEDS_CONSENT, Tunnel.status().getString(FenceIpc.KEY_STATE))
    }

    @Test
    fun statusEnsuresTheTunnelOnceConsentIsGiven() {
        installShell()
        val status = bind().status()
        // Calling status starts FenceVpnService when consent is there, and the answer carries all
        // six keys.
        assertEquals(FenceVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        for (key in listOf(FenceIpc.KEY_STATE, FenceIpc.KEY_SINCE, FenceIpc.KEY_DROPPED, FenceIpc.KEY_OPENED, FenceIpc.KEY_REFUSED, FenceIpc.KEY_LAST_DROP)) {
            assertTrue(key, status.containsKey(key))
        }
        ShadowVpnService.setPrepareResult(Intent())
        // Once prepare asks again, status reports that consent is needed and starts nothing; the
        // earlier start was already taken off the list.
        assertEquals(FenceIpc.STATE_NEEDS_CONSENT, bind().status().getString(FenceIpc.KEY_STATE))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun resolveAnswersHostNamesOnly() {
        installShell()
        val fence = bind()
        // The expected list comes from the JVM's own lookup; the upper-case query passes only if
        // the name is lowercased before the host-name rule, which refuses upper case.
        val expected = InetAddress.getAllByName("localhost").map { Egress.encode(it) }
        assertEquals(expected, fence.resolve("LOCALHOST").getStringArrayList(FenceIpc.KEY_ADDRESSES))
        assertEquals(FenceIpc.ERROR_BAD_REQUEST, fence.resolve("under_score.example").getString(FenceIpc.KEY_ERROR))
        assertEquals(FenceIpc.ERROR_BAD_REQUEST, fence.resolve(null).getString(FenceIpc.KEY_ERROR))
    }

    @Test
    fun openRefusesWhatEgressRefusesAndCountsIt() {
        installShell()
        val fence = bind()
        val refused = count(FenceIpc.KEY_REFUSED)
        // Loopback and the tunnel's own IPv6 address are never allowed, a 3-byte address and port
        // 0 are bad requests, and each refusal adds one to KEY_REFUSED.
        val cases = listOf(
            Triple(byteArrayOf(127, 0, 0, 1), 443, FenceIpc.ERROR_ADDRESS_NEVER_ALLOWED),
            Triple(InetAddress.getByName(FenceIpc.TUNNEL_ADDRESS_V6).address, 443, FenceIpc.ERROR_ADDRESS_NEVER_ALLOWED),
            Triple(byteArrayOf(10, 0, 0), 443, FenceIpc.ERROR_BAD_REQUEST),
            Triple(byteArrayOf(10, 0, 0, 1), 0, FenceIpc.ERROR_BAD_REQUEST),
        )
        for ((address, port, why) in cases) {
            val error = arrayOfNulls<String>(1)
            // open answers null here and writes the reason into the array's only slot.
            assertNull(fence.open(address, port, 5000, error))
            assertEquals(why, error[0])
        }
        assertEquals(refused + cases.size, count(FenceIpc.KEY_REFUSED))
    }

    @Test
    @Config(shadows = [ShadowSigningPackageManager::class])
    fun callsFromAnythingButTheShellSignedWithTheFencesKeyAreNotTrusted() {
        installShell()
        val packages = shadowOf(app.packageManager)
        packages.setPackagesForUid(Process.myUid(), FenceIpc.PACKAGE)
        // The Fence's own uid is not the Shell, 99_999 has no package, and the Shell's signature
        // differs from the Fence's, so all three are refused on every call.
        packages.getInternalMutablePackageInfo(FenceIpc.PACKAGE).signatures = arrayOf(Signature("0a0a"))
        packages.getInternalMutablePackageInfo(PlayerIpc.SHELL_PACKAGE).signatures = arrayOf(Signature("0b0b"))
        for (uid in listOf(Process.myUid(), 99_999, SHELL_UID)) {
            val fence = bind(uid)
            assertEquals(FenceIpc.ERROR_CALLER_NOT_TRUSTED, fence.status().getString(FenceIpc.KEY_ERROR))
            assertEquals(FenceIpc.ERROR_CALLER_NOT_TRUSTED, fence.resolve("localhost").getString(FenceIpc.KEY_ERROR))
            val error = arrayOfNulls<String>(1)
            assertNull(fence.open(byteArrayOf(10, 0, 0, 1), 443, 1000, error))
            assertEquals(FenceIpc.ERROR_CALLER_NOT_TRUSTED, error[0])
        }
    }

    private companion object {
        const val SHELL_UID = 10_123
    }
}

/** A bare IPv4 header and the first bytes of a UDP or TCP header, as the Shell would send them. */
internal object Packets4 {
    /**
     * Byte 0 holds version 4 and the header length in 4-byte words, byte 9 the protocol, bytes 16
     * to 19 the destination; the port goes at offset 2 of the transport header, so with
     * headerWords 6 the array is 32 bytes and the port sits at bytes 26 and 27.
     */
    fun make(protocol: Int, destination: ByteArray, port: Int, headerWords: Int = 5): ByteArray =
        ByteArray(headerWords * 4 + 8).also {
            it[0] = (0x40 or headerWords).toByte()
            it[9] = protocol.toByte()
            destination.copyInto(it, 16)
            it[headerWords * 4 + 2] = (port shr 8).toByte()
            it[headerWords * 4 + 3] = port.toByte()
        }
}
