/*
 * Serves one permitted calling app over Binder with three calls: tunnel status, name lookup and
 * opening TCP connections. Each call first runs refusal(), which checks the calling uid against
 * SHELL_PACKAGE through IpcGuard. status and resolve report failures as a Bundle under KEY_ERROR.
 * open reports failures by writing a reason into error[0] and returning null, and it counts each
 * refusal in Tunnel.refused and each success in Tunnel.opened. Egress decides which names and
 * destinations pass, and a semaphore limits how many connects run at once.
 */
package dev.sytavex.player.fence

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import dev.sytavex.player.shared.FenceIpc
import dev.sytavex.player.shared.IFence
import dev.sytavex.player.shared.IpcGuard
import dev.sytavex.player.shared.PlayerIpc
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Semaphore

public class FenceService : Service() {

    /** Connections being raised at this moment. */
    private val connecting = Semaphore(MAX_CONNECTING)

    /**
     * Binder calls can arrive on several threads at once, so the semaphore and the atomic Tunnel
     * counters are shared between concurrent calls.
     */
    private val binder = object : IFence.Stub() {

        override fun status(): Bundle {
            refusal()?.let { return failed(it) }
            // The tunnel is ensured before it is read, so status always describes a tunnel that
            // Tunnel.ensure has acted on.
            Tunnel.ensure(this@FenceService)
            return Tunnel.status()
        }

        override fun resolve(host: String?): Bundle {
            refusal()?.let { return failed(it) }
            // Lowercased because Egress only accepts lowercase names, e.g. "Example.COM" becomes
            // "example.com"; a null host fails the length check.
            val name = (host ?: "").lowercase()
            if (!Egress.isHostName(name)) return failed(FenceIpc.ERROR_BAD_REQUEST)
            val found = try {
                InetAddress.getAllByName(name)
            } catch (_: Exception) {
                return failed(FenceIpc.ERROR_UNRESOLVABLE)
            }
            return Bundle().apply {
                putStringArrayList(FenceIpc.KEY_ADDRESSES, ArrayList(found.map { Egress.encode(it) }))
            }
        }

        // Checks run in a fixed order: caller, address bytes, Egress policy, then a connect slot.
        // The first failure ends the call, and its reason is written only when the caller passed a
        // non-empty array.
        override fun open(
            address: ByteArray?,
            port: Int,
            timeoutMs: Int,
            error: Array<String?>?,
        ): ParcelFileDescriptor? {
            refusal()?.let {
                Tunnel.refused.incrementAndGet()
                if (!error.isNullOrEmpty()) error[0] = it
                return null
            }
            val to = try {
                // getByAddress accepts only 4 or 16 bytes, so a null or wrongly sized address
                // throws and is reported as BAD_REQUEST.
                InetAddress.getByAddress(address ?: byteArrayOf())
            } catch (_: Exception) {
                Tunnel.refused.incrementAndGet()
                if (!error.isNullOrEmpty()) error[0] = FenceIpc.ERROR_BAD_REQUEST
                return null
            }
            Egress.refusalFor(to, port)?.let {
                Tunnel.refused.incrementAndGet()
                if (!error.isNullOrEmpty()) error[0] = it
                return null
            }
            // tryAcquire does not wait: with MAX_CONNECTING connects already running, the next
            // call is refused at once with BUSY.
            if (!connecting.tryAcquire()) {
                Tunnel.refused.incrementAndGet()
                if (!error.isNullOrEmpty()) error[0] = FenceIpc.ERROR_BUSY
                return null
            }
            // The permit is taken before this try, so the finally block releases exactly one
            // permit for each one acquired.
            val socket = Socket()
            try {
                // The timeout is clamped: 0 or 500 becomes 1000, and anything above
                // MAX_CONNECT_TIMEOUT_MS becomes that maximum.
                socket.connect(
                    InetSocketAddress(to, port),
                    timeoutMs.coerceIn(1000, FenceIpc.MAX_CONNECT_TIMEOUT_MS),
                )
                // fromSocket hands over a duplicate descriptor
                val descriptor = ParcelFileDescriptor.fromSocket(socket)
                Tunnel.opened.incrementAndGet()
                return descriptor
            } catch (_: Exception) {
                Tunnel.refused.incrementAndGet()
                if (!error.isNullOrEmpty()) error[0] = FenceIpc.ERROR_CONNECT_FAILED
                return null
            } finally {
                connecting.release()
                // The caller holds its own duplicate, so our socket is closed either way.
                runCatching { socket.close() }
            }
        }
    }

    /** Why the calling app is refused, or null when it is the trusted Shell. */
    private fun refusal(): String? = when (val verdict = IpcGuard.verifyCaller(
        this,
        Binder.getCallingUid(),
        PlayerIpc.SHELL_PACKAGE,
    )) {
        is IpcGuard.Verdict.Refused -> {
            Log.w(TAG, "refused a call: ${verdict.reason}")
            FenceIpc.ERROR_CALLER_NOT_TRUSTED
        }
        else -> null
    }

    private fun failed(why: String): Bundle = Bundle().apply { putString(FenceIpc.KEY_ERROR, why) }

    /**
     * Only an intent with ACTION_BIND gets the binder; any other bind gets null.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == FenceIpc.ACTION_BIND) binder else null

    private companion object {
        const val TAG = "UsherFence"
        /** How many connections may be raised at once. */
        const val MAX_CONNECTING = 8
    }
}
