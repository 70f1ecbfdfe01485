package net.fenrelio.karlheinz.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class FallbackDnsTest {
    /**
     * A responder on 127.0.0.1 stands in for the fallback server: it first sends a reply with a
     * wrong ID (ignored), then the real one with a CNAME (skipped) and an A record.
     */
    @Test fun resolvesThroughTheConfiguredFallbackServer() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            thread(isDaemon = true) {
                runCatching {
                    val packet = DatagramPacket(ByteArray(512), 512)
                    socket.receive(packet)
                    val query = packet.data.copyOf(packet.length)
                    val cname = byteArrayOf(-64, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 4, 1, 'x'.code.toByte(), -64, 12)
                    val a = byteArrayOf(-64, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 1, 2, 3)
                    val answer = (query + cname + a).also { it[2] = -127; it[3] = -128; it[7] = 2 }
                    val wrongId = answer.copyOf().also { it[0] = (it[0] + 1).toByte(); it[it.size - 1] = 9 }
                    for (reply in listOf(wrongId, answer)) socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
            val before = System.setProperty("karlheinz.dns.fallback", "127.0.0.1:${socket.localPort}")
            try {
                assertEquals(listOf(InetAddress.getByAddress(byteArrayOf(10, 1, 2, 3))), FallbackDns.lookup("stall.graubach.invalid"))
            } finally {
                if (before == null) System.clearProperty("karlheinz.dns.fallback") else System.setProperty("karlheinz.dns.fallback", before)
            }
        }
    }
}
