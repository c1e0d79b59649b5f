package dev.sytavex.player.fence

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import dev.sytavex.player.shared.FenceIpc
import dev.sytavex.player.shared.PlayerIpc
import dev.sytavex.player.shared.R
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * The one place in the Fence that owns the VPN.
 *
 * The tunnel routes everything the Shell sends into itself and nowhere else, so
 * every packet is read, counted and dropped, unanswered. What is left is the
 * numbers, reported by [status].
 */
object Tunnel {

    private const val TAG = "UsherFence"

    private val dropped = AtomicLong()
    private val droppedUdp = AtomicLong()
    private val droppedTcp = AtomicLong()
    private val droppedLookups = AtomicLong()

    val opened = AtomicLong()
    val refused = AtomicLong()

    /**
     * These are written under the lock but read by status without it.
     */
    @Volatile private var state = FenceIpc.STATE_DOWN
    @Volatile private var since = 0L
    @Volatile private var lastDrop = ""

    // The tunnel and the uid it fences, guarded by this object's lock.
    private var device: ParcelFileDescriptor? = null
    private var fencedUid = -1

    /**
     * Raises the tunnel from the VPN service. Every route is declared into the
     * tunnel, so the Shell has no other way out.
     */
    @Synchronized
    fun raise(service: VpnService) {
        val uid = shellUid(service)
        if (uid == -1) {
            lower(FenceIpc.STATE_NO_SHELL)
            return
        }
        // A repeated raise for the same uid keeps the running tunnel and its reader.
        if (device != null && fencedUid == uid) return
        val fd = try {
            service.Builder()
                .setSession(service.getString(R.string.usher_app_fence))
                .addAddress(FenceIpc.TUNNEL_ADDRESS_V4, 32)
                .addAddress(FenceIpc.TUNNEL_ADDRESS_V6, 128)
                // Every route goes into the tunnel, where nothing is forwarded.
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                // DNS servers inside the tunnel: lookups are captured and dropped
                // like any other packet.
                .addDnsServer(FenceIpc.TUNNEL_RESOLVER_V4)
                .addDnsServer(FenceIpc.TUNNEL_RESOLVER_V6)
                .addAllowedApplication(FENCED)
                .setBlocking(true)
                .setMtu(1500)
                .setMetered(false)
                .establish()
        } catch (e: Exception) {
            // A tunnel that cannot be built ends as "needs-consent" instead of a crash.
            Log.w(TAG, "the tunnel could not be made: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
        if (fd == null) {
            lower(FenceIpc.STATE_NEEDS_CONSENT)
            return
        }
        // The new descriptor is stored before the old one is closed. The old reader then fails,
        // sees it is no longer current, and leaves the new tunnel up.
        val previous = device
        device = fd
        fencedUid = uid
        state = FenceIpc.STATE_UP
        since = System.currentTimeMillis()
        runCatching { previous?.close() }
        // Reads and drops every packet the Shell sends into the tunnel.
        val reader = Thread({ drain(fd) }, "fence-tunnel")
        reader.isDaemon = true
        reader.start()
        Log.i(TAG, "the tunnel is up: the Shell (uid $uid) has no other route")
    }

    @Synchronized
    fun lower(why: String = FenceIpc.STATE_DOWN) {
        val previous = device
        device = null
        fencedUid = -1
        // This logs only when a tunnel is torn down or the reason changes, so repeated calls with
        // one reason stay quiet.
        if (previous != null || state != why) Log.i(TAG, "the tunnel is not up: $why")
        state = why
        since = System.currentTimeMillis()
        runCatching { previous?.close() }
    }

    /**
     * Starts the VPN service if, and only if, VPN consent has been given and the
     * Shell is installed; otherwise records why the tunnel is not up. Consent is
     * only checked here, never asked for.
     */
    fun ensure(context: Context) {
        val uid = shellUid(context)
        // This is read under the lock because raise and lower write these fields while holding it.
        val up = synchronized(this) { device != null && fencedUid == uid }
        if (up) return
        if (uid == -1) {
            lower(FenceIpc.STATE_NO_SHELL)
            return
        }
        val prepared = try {
            // prepare returns an Intent while consent is missing and null once it is given. The
            // Intent is never launched here.
            VpnService.prepare(context)
        } catch (e: Exception) {
            Log.w(TAG, "could not ask whether the Fence may be the VPN: ${e.javaClass.simpleName}")
            lower(FenceIpc.STATE_NEEDS_CONSENT)
            return
        }
        if (prepared != null) {
            lower(FenceIpc.STATE_NEEDS_CONSENT)
            return
        }
        try {
            context.startService(Intent(context, FenceVpnService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "the VPN service could not be started: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    fun status(): Bundle = Bundle().apply {
        putString(FenceIpc.KEY_STATE, state)
        putLong(FenceIpc.KEY_SINCE, since)
        putLong(FenceIpc.KEY_DROPPED, dropped.get())
        putLong(FenceIpc.KEY_DROPPED_UDP, droppedUdp.get())
        putLong(FenceIpc.KEY_DROPPED_TCP, droppedTcp.get())
        putLong(FenceIpc.KEY_DROPPED_LOOKUPS, droppedLookups.get())
        putString(FenceIpc.KEY_LAST_DROP, lastDrop)
        putLong(FenceIpc.KEY_OPENED, opened.get())
        putLong(FenceIpc.KEY_REFUSED, refused.get())
    }

    private fun shellUid(context: Context): Int = try {
        // A missing Shell gives -1, which raise and ensure record as no-shell.
        context.packageManager.getPackageUid(FENCED, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }

    private fun drain(tunnel: ParcelFileDescriptor) {
        // 65536 bytes hold any packet an IPv4 or IPv6 length field can describe, which is far
        // above the 1500 MTU.
        val buffer = ByteArray(65536)
        try {
            FileInputStream(tunnel.fileDescriptor).use { stream ->
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    val summary = Packets.summarise(buffer, read)
                    // Every packet counts towards dropped, OTHER included, so dropped is at least
                    // the sum of the three kinds.
                    dropped.incrementAndGet()
                    when (summary.kind) {
                        Packets.Kind.UDP -> droppedUdp.incrementAndGet()
                        Packets.Kind.TCP -> droppedTcp.incrementAndGet()
                        Packets.Kind.LOOKUP -> droppedLookups.incrementAndGet()
                        Packets.Kind.OTHER -> {}
                    }
                    lastDrop = "${summary.kind.name.lowercase()} ${summary.destination}"
                }
            }
        } catch (e: Exception) {
            // The tunnel went away under the reader: that is lowering going on.
        }
        // Only the reader of the current tunnel lowers it. lower takes this same lock again, which
        // the JVM's reentrant monitors allow.
        synchronized(this) { if (device === tunnel) lower() }
    }

    private const val FENCED = PlayerIpc.SHELL_PACKAGE
}
