package dev.sytavex.player.shared

/**
 * The Fence app's half of the contract: the names, addresses, bundle keys and
 * codes the rest of the system uses to talk to Fence.
 */
object FenceIpc {

    /** Fence's application id. */
    const val PACKAGE = "dev.sytavex.player.fence"

    /** Fence's bound service. */
    const val SERVICE = "$PACKAGE.FenceService"

    /** Fence's `VpnService`. */
    const val VPN_SERVICE = "$PACKAGE.FenceVpnService"

    /** The action used to bind [SERVICE]. */
    const val ACTION_BIND = "dev.sytavex.player.action.BIND_FENCE"

    // The tunnel's fixed addressing.

    /** RFC 2544 benchmarking range. */
    const val TUNNEL_ADDRESS_V4 = "198.18.0.1"

    /**
     * An address in the IPv6 unique local range fd00::/8, which is never routed on the public
     * internet, like the IPv4 benchmarking range above.
     */
    const val TUNNEL_ADDRESS_V6 = "fd75:7368:6572:6f73::1"

    /** Resolver addresses inside the tunnel. */
    const val TUNNEL_RESOLVER_V4 = "198.18.0.2"
    /**
     * Each resolver is the next address after the tunnel's own in the same range: .1 to .2 and ::1
     * to ::2.
     */
    const val TUNNEL_RESOLVER_V6 = "fd75:7368:6572:6f73::2"

    // Bundle keys for the readiness report.
    const val KEY_STATE = "state"
    /**
     * Both ends must use the same key strings, so renaming any value here stops peers on the old
     * name from reading that field.
     */
    const val KEY_ERROR = "error"
    const val KEY_SINCE = "sinceMillis"
    const val KEY_REFUSED = "refused"
    const val KEY_ADDRESSES = "addresses"
    const val KEY_OPENED = "opened"
    const val KEY_DROPPED = "dropped"
    const val KEY_DROPPED_TCP = "droppedTcp"
    const val KEY_DROPPED_UDP = "droppedUdp"
    const val KEY_DROPPED_LOOKUPS = "droppedLookups"
    const val KEY_LAST_DROP = "lastDrop"

    /** Fence's own lifecycle states, reported under [KEY_STATE]. */
    const val STATE_UP = "up"
    /**
     * Any value under KEY_STATE other than these four matches none of them.
     */
    const val STATE_DOWN = "down"
    const val STATE_NEEDS_CONSENT = "needs-consent"
    const val STATE_NO_SHELL = "no-shell"

    /** Longest host name accepted, in characters. */
    const val MAX_HOST_CHARS = 253

    // --- Reason codes -----------------------------------------------------

    /** The caller failed verification. */
    const val ERROR_CALLER_NOT_TRUSTED = "caller-not-trusted"

    /** The request was malformed. */
    const val ERROR_BAD_REQUEST = "bad-request"

    /** The address is never allowed through the tunnel. */
    const val ERROR_ADDRESS_NEVER_ALLOWED = "address-never-allowed"

    /** Resolution produced nothing usable. */
    const val ERROR_UNRESOLVABLE = "unresolvable"

    /** The connection could not be made. */
    const val ERROR_CONNECT_FAILED = "connect-failed"

    /** Another request is already in flight. */
    const val ERROR_BUSY = "busy"

    /** Upper bound on a connect timeout, in milliseconds. */
    const val MAX_CONNECT_TIMEOUT_MS = 15_000
}
