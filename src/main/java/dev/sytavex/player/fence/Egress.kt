package dev.sytavex.player.fence

import dev.sytavex.player.shared.FenceIpc
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Decides which names the Fence may resolve and where it may connect
 * on the caller's behalf.
 */
public object Egress {

    // An ASCII host name of dot-separated labels, optionally ending in a dot.
    private val HOST = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*\\.?$")
    // A label that is a number, decimal or hex.
    private val NUMBER = Regex("^([0-9]+|0x[0-9a-f]*)$")

    // The first 8 bytes of the tunnel's own IPv6 range.
    private val TUNNEL_PREFIX_V6: ByteArray =
        InetAddress.getByName(FenceIpc.TUNNEL_ADDRESS_V6).address.copyOfRange(0, 8)

    /**
     * Whether [host] is a plain host name: 1 to 253 characters, labels of
     * 1 to 63 characters, and a last label that is not a number.
     */
    public fun isHostName(host: String): Boolean =
        host.length in 1..FenceIpc.MAX_HOST_CHARS && HOST.matches(host) &&
            host.removeSuffix(".").split('.').all { it.length in 1..63 } &&
            // A numeric last label would make the name read as an address.
            !NUMBER.matches(host.removeSuffix(".").split('.').last())

    /** The address's bytes as lowercase hex. */
    public fun encode(address: InetAddress): String =
        address.address.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Why a connection to [address] on [port] is refused.
     *
     * @return the reason, or null when the connection is allowed.
     */
    public fun refusalFor(address: InetAddress, port: Int): String? {
        // Port 0 and ports above 65535 are refused before the address is looked at.
        if (port !in 1..65535) return FenceIpc.ERROR_BAD_REQUEST
        // Loopback, wildcard and multicast addresses are refused for both families.
        if (address.isLoopbackAddress || address.isAnyLocalAddress || address.isMulticastAddress) {
            return FenceIpc.ERROR_ADDRESS_NEVER_ALLOWED
        }
        when (address) {
            is Inet4Address -> {
                // All bytes set means the IPv4 broadcast address.
                if (address.address.all { it == 0xFF.toByte() }) return FenceIpc.ERROR_ADDRESS_NEVER_ALLOWED
                // The tunnel's own IPv4 addresses.
                if (address.hostAddress in setOf(FenceIpc.TUNNEL_ADDRESS_V4, FenceIpc.TUNNEL_RESOLVER_V4)) return FenceIpc.ERROR_ADDRESS_NEVER_ALLOWED
            }
            is Inet6Address -> {
                // The tunnel's own IPv6 range.
                if (address.address.size == 16 &&
                    address.address.copyOfRange(0, 8).contentEquals(TUNNEL_PREFIX_V6)
                ) return FenceIpc.ERROR_ADDRESS_NEVER_ALLOWED
            }
        }
        // Any other address is allowed, private ranges included.
        return null
    }
}
