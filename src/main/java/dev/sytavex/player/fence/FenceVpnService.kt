package dev.sytavex.player.fence

import android.content.Intent
import android.net.VpnService

/**
 * The VPN service that holds the Fence's tunnel.
 */
public class FenceVpnService : VpnService() {

    // Raises the tunnel on every start; sticky, so the system starts it again.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, including a sticky restart with a null intent.
        Tunnel.raise(this)
        return START_STICKY
    }

    /** Consent was revoked: lower the tunnel and stop. */
    public override fun onRevoke() {
        // The tunnel is lowered here and again in onDestroy.
        Tunnel.lower()
        stopSelf()
    }

    public override fun onDestroy() {
        Tunnel.lower()
        super.onDestroy()
    }
}
