// A stand-in for the device's VPN, on the test class path only (robolectric.properties registers
// it). Robolectric gives no VPN: its VpnService.Builder cannot take addresses, routes, resolvers
// or allowed apps as strings, and establish() makes nothing. This shadow keeps what the builder
// is given and, once consent is given (VpnService.prepare answers null), establish() hands back
// the read end of a FIFO, which blocks like a tun device; a test writes the Shell's packets into
// its other end with send, and sees with lowered whether the tunnel was closed.
package dev.sytavex.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Records any string; Android's builder parses it and throws IllegalArgumentException for a
     * malformed address or prefix length, which this stub never does.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    /**
     * Records any name; Android's builder throws NameNotFoundException for a package that is not
     * installed.
     */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder =
        builder.also { allowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // Like the device: no tunnel for an app that the user has not let be the VPN.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val fifo = Files.createTempDirectory("tun").resolve("tun").toFile()
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        // Each end of a FIFO waits for the other to open, so the writing end opens beside.
        val writing = CompletableFuture.supplyAsync { FileOutputStream(fifo) }
        val tunnel = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
        writer = writing.get()
        established = tunnel
        return tunnel
    }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val allowed = mutableListOf<String>()
        private var writer: FileOutputStream? = null
        private var established: ParcelFileDescriptor? = null

        /** Writes one packet into the last tunnel, as the Shell would send it. */
        fun send(packet: ByteArray) = writer!!.run { write(packet); flush() }

        /** Whether the last tunnel was closed. */
        val lowered: Boolean get() = established?.fileDescriptor?.valid() == false

        /** Forgets what earlier builders were given, and closes the last tunnel's writing end. */
        fun reset() {
            listOf(addresses, routes, dnsServers, allowed).forEach { it.clear() }
            runCatching { writer?.close() }
            writer = null
            established = null
        }
    }
}
