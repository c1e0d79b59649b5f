package dev.sytavex.player.fence

/**
 * Reads just enough of a packet, captured by the Fence's own tunnel, to describe
 * it in one line. It understands nothing else, and anything it cannot read in
 * full is summarised as [Kind.OTHER]: a badly made packet is dropped by the
 * tunnel, as every packet is.
 */
object Packets {
    data class Summary(val kind: Kind, val destination: String)
    enum class Kind { UDP, TCP, LOOKUP, OTHER }
    fun summarise(packet: ByteArray, length: Int): Summary {
        if (length < 1) return Summary(Kind.OTHER, "?")
        // The high nibble of byte 0 is the IP version. Byte 0x45, for example, gives version 4.
        val version = packet[0].toInt() and 0xff shr 4
        val protocol: Int
        val destinationPort: Int
        val destination: String
        val transport: Int
        when (version) {
            4 -> {
                if (length < 20) return Summary(Kind.OTHER, "?")
                protocol = packet[9].toInt() and 0xff
                // The low nibble counts the header length in 4-byte words, so 0x45 puts the
                // transport header at byte 20. Anything under 20 is refused below.
                transport = (packet[0].toInt() and 0xf) * 4
                // Bytes 16 to 19 of an IPv4 header hold the destination address.
                destination = (16..19).joinToString(".") { "${packet[it].toInt() and 0xff}" }
            }
            6 -> {
                if (length < 40) return Summary(Kind.OTHER, "?")
                protocol = packet[6].toInt() and 0xff
                // Only the fixed header is read. A packet with extension headers has another
                // next-header value here and ends as OTHER.
                transport = 40
                destination = "[" + (0 until 8).joinToString(":") { half ->
                    val at = 24 + half * 2
                    (((packet[at].toInt() and 0xff) shl 8) or (packet[at + 1].toInt() and 0xff)).toString(16)
                } + "]"
            }
            else -> return Summary(Kind.OTHER, "?")
        }
        if ((protocol != PROTOCOL_UDP && protocol != PROTOCOL_TCP) || transport < 20 || length < transport + 4)
            return Summary(Kind.OTHER, destination)
        // Bytes 2 and 3 of a UDP or TCP header hold the destination port.
        destinationPort = ((packet[transport + 2].toInt() and 0xff) shl 8) or (packet[transport + 3].toInt() and 0xff)
        val kind = when {
            // This is tested before the protocol, so lookups over TCP, including port 853, count
            // as lookups.
            destinationPort == 53 || destinationPort == 853 -> Kind.LOOKUP
            protocol == PROTOCOL_UDP -> Kind.UDP
            else -> Kind.TCP
        }
        return Summary(kind, "$destination:$destinationPort")
    }

    private const val PROTOCOL_TCP = 6
    private const val PROTOCOL_UDP = 17
}
