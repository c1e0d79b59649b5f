/*
 * Checks pure helpers without Android: Egress's host-name rule and its connect refusals, and
 * Packets.summarise, which reads a kind and a destination from the first bytes of a raw IPv4 or
 * IPv6 packet.
 */
package dev.sytavex.player.fence

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EgressAndPacketsTest {

    @Test
    fun hostNames() {
        // The last good name is 4 × 62 + 5 = 253 characters, one under tooLong, and its 63-letter
        // label is one under the 64 refused below.
        for (good in listOf("example.com", "example.com.", "a", "x-1.example", "a".repeat(63) + ".example", ("a".repeat(61) + ".").repeat(4) + "a".repeat(5))) {
            assertTrue(good, Egress.isHostName(good))
        }
        val tooLong = ("a".repeat(61) + ".").repeat(4) + "a".repeat(6)
        for (bad in listOf("", tooLong, "a".repeat(64) + ".example", "Example.com", "-a.example", "a-.example", "a..b", "under_score.example", "10.0.0.1", "example.0x1f", "example.123.")) {
            assertFalse(bad, Egress.isHostName(bad))
        }
    }

    @Test
    fun whereTheFenceMayConnect() {
        fun refusal(address: String, port: Int = 443) = Egress.refusalFor(InetAddress.getByName(address), port)
        assertEquals("bad-request", refusal("10.0.0.1", 0))
        assertEquals("bad-request", refusal("10.0.0.1", 65536))
        for (never in listOf("127.0.0.1", "::1", "0.0.0.0", "::", "224.0.0.1", "ff02::1", "255.255.255.255", "198.18.0.1", "198.18.0.2", "fd75:7368:6572:6f73::9")) {
            assertEquals(never, "address-never-allowed", refusal(never))
        }
        for (allowed in listOf("10.0.0.1", "192.168.1.1", "198.18.0.3", "fd75:7368:6572:6f74::1", "2001:db8::1")) {
            assertNull(allowed, refusal(allowed, 65535))
        }
    }

    @Test
    fun packetSummaries() {
        fun summary(packet: ByteArray, length: Int = packet.size) = Packets.summarise(packet, length).let { "${it.kind} ${it.destination}" }
        val to = byteArrayOf(203.toByte(), 0, 113, 7)
        assertEquals("UDP 203.0.113.7:123", summary(Packets4.make(17, to, 123)))
        assertEquals("LOOKUP 203.0.113.7:853", summary(Packets4.make(6, to, 853)))
        // Options make the header longer: the port is read after them.
        assertEquals("TCP 203.0.113.7:80", summary(Packets4.make(6, to, 80, headerWords = 6)))
        // 0x44 claims a 16-byte header, under the 20-byte minimum, so no port is read.
        assertEquals("OTHER 203.0.113.7", summary(Packets4.make(6, to, 80).also { it[0] = 0x44 }))
        assertEquals("OTHER 203.0.113.7", summary(Packets4.make(1, to, 80)))
        // With 22 bytes the port at bytes 22 and 23 is out of reach; with 19, the address at bytes
        // 16 to 19 is too.
        assertEquals("OTHER 203.0.113.7", summary(Packets4.make(17, to, 53), 22))
        assertEquals("OTHER ?", summary(Packets4.make(17, to, 53), 19))
        assertEquals("OTHER ?", summary(ByteArray(0)))
        assertEquals("OTHER ?", summary(ByteArray(40).also { it[0] = 0x50 }))

        // IPv6 layout: version at byte 0, next header 17 at byte 6, destination at bytes 24 to 39,
        // UDP destination port at bytes 42 and 43.
        val v6 = ByteArray(48).also {
            it[0] = 0x60
            it[6] = 17
            InetAddress.getByName("2001:db8::1").address.copyInto(it, 24)
            it[42] = (853 shr 8).toByte()
            it[43] = 853.toByte()
        }
        assertEquals("LOOKUP [2001:db8:0:0:0:0:0:1]:853", summary(v6))
        assertEquals("OTHER ?", summary(v6, 39))
    }
}
