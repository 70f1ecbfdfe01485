/*
 * Resolves host names for OkHttp by racing the platform resolver against plain UDP DNS queries to
 * every configured fallback server, each on its own daemon thread. lookup gathers each thread's
 * outcome into one shared, synchronized list and returns the first non-empty address list that
 * arrives within four seconds. Each UDP lookup builds an A-record query, stamps it with a random
 * ID, waits for a matching reply and parses its IPv4 answers.
 */
package net.fenrelio.karlheinz.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import okhttp3.Dns

/**
 * DNS resolver with independent fallback servers.
 *
 * Starts the system lookup AND all configured fallback servers simultaneously.
 * Returns the first successful result; a slow or broken provider never blocks
 * a fast one.
 */
internal object FallbackDns : Dns {

    // Fallbacks: system property karlheinz.dns.fallback, comma-separated "host" or "host:port"
    // (port 53 when omitted); by default Google DNS and Cloudflare.
    private val FALLBACK_SERVERS: List<String>
        get() = (System.getProperty("karlheinz.dns.fallback") ?: "8.8.8.8,1.1.1.1")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Supplies the 16-bit query IDs that let udpDnsLookup tell its own reply apart from stray
     * datagrams.
     */
    private val random = SecureRandom()

    override fun lookup(hostname: String): List<InetAddress> {
        // The platform lookup comes first, then one UDP lookup per fallback entry; the system
        // property is reread on every call.
        val lookups: List<() -> List<InetAddress>> = buildList {
            add { Dns.SYSTEM.lookup(hostname) }
            for (server in FALLBACK_SERVERS) add { udpDnsLookup(hostname, server) }
        }
        val results = mutableListOf<List<InetAddress>?>()
        val threads = lookups.map { fn ->
            Thread {
                // Exceptions and empty lists both become null, so a failed provider still records
                // an entry but can never be picked as the result.
                val r = runCatching { fn() }.getOrNull()?.takeIf { it.isNotEmpty() }
                synchronized(results) { results += r }
            }.also { it.isDaemon = true; it.start() }
        }
        val deadline = System.currentTimeMillis() + 4_000
        while (System.currentTimeMillis() < deadline) {
            // Entries are appended in completion order, so the first non-null one belongs to
            // whichever provider succeeded earliest.
            val hit = synchronized(results) { results.firstOrNull { it != null } }
            if (hit != null) return hit
            Thread.sleep(20)
        }
        // Interrupting only signals the threads; because they are daemons they cannot keep the
        // process alive.
        threads.forEach { it.interrupt() }
        throw UnknownHostException("Unable to resolve $hostname")
    }

    private fun udpDnsLookup(hostname: String, dnsServer: String): List<InetAddress> {
        val query = buildDnsQuery(hostname)
        // nextInt(0x10000) gives 0..65535; for example 0x1A2B is written as bytes 0x1A and 0x2B
        // over the header's ID field.
        val id = random.nextInt(0x10000)
        query[0] = (id shr 8).toByte()
        query[1] = id.toByte()
        val socket = DatagramSocket()
        socket.soTimeout = 3000
        return try {
            val server = InetAddress.getByName(dnsServer.substringBefore(":"))
            socket.connect(server, dnsServer.substringAfter(":", "53").toInt())
            socket.send(DatagramPacket(query, query.size))
            val buf = ByteArray(512)
            val deadline = System.currentTimeMillis() + 3000
            var remaining = 3000L
            while (remaining > 0) {
                // Each wait is cut to the time left, so discarded non-matching packets cannot
                // stretch the total past about three seconds.
                socket.soTimeout = remaining.toInt()
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                if (isResponseTo(query, buf, packet.length)) {
                    return parseDnsARecords(buf, packet.length)
                }
                remaining = deadline - System.currentTimeMillis()
            }
            throw SocketTimeoutException("No matching DNS response from $dnsServer")
        } finally {
            socket.close()
        }
    }

    private fun isResponseTo(query: ByteArray, buf: ByteArray, len: Int): Boolean {
        if (len < query.size) return false
        if (buf[0] != query[0] || buf[1] != query[1]) return false
        // The top bit of byte 2 is the QR flag, which is set only in responses.
        if (buf[2].toInt() and 0x80 == 0) return false
        // Bytes 4-5 hold the question count, and every byte from 12 onward must echo the sent
        // question exactly.
        if (buf[4] != query[4] || buf[5] != query[5]) return false
        for (i in 12 until query.size) if (buf[i] != query[i]) return false
        return true
    }

    private fun buildDnsQuery(hostname: String): ByteArray {
        val bytes = mutableListOf<Byte>()
        // Header: id=0x0001, flags=0x0100 (standard recursive query), 1 question
        listOf(0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0).forEach { bytes += it.toByte() }
        // QNAME
        for (label in hostname.split(".")) {
            // Each label is length-prefixed: "a.bc" becomes 1,'a',2,'b','c' before the terminator.
            bytes += label.length.toByte()
            label.indices.forEach { i -> bytes += label[i].code.toByte() }
        }
        bytes += 0 // QNAME terminator
        // QTYPE=A (1), QCLASS=IN (1)
        listOf(0, 1, 0, 1).forEach { bytes += it.toByte() }
        return bytes.toByteArray()
    }

    private fun parseDnsARecords(buf: ByteArray, len: Int): List<InetAddress> {
        val addresses = mutableListOf<InetAddress>()
        // Skip 12-byte header and question section
        var pos = 12
        // The loop stops on the zero-length label, leaving pos on the question name's terminator.
        while (pos < len) {
            val l = buf[pos].toInt()
            if (l == 0) break
            pos += l + 1
        }
        pos += 5 // QNAME terminator + QTYPE + QCLASS

        // ANCOUNT is read big-endian from header bytes 6-7; for example, 0x00,0x02 means two
        // answers.
        val ancount = (buf[6].toInt() and 0xFF shl 8) or (buf[7].toInt() and 0xFF)
        repeat(ancount) {
            if (pos >= len) return@repeat
            // Name: either pointer (2 bytes starting with 0b11) or labels
            if (buf[pos].toInt() and 0xC0 == 0xC0) {
                pos += 2
            } else {
                while (pos < len) {
                    val l = buf[pos].toInt(); if (l == 0) break; pos += l + 1
                }
                pos++ // terminator
            }
            if (pos + 10 > len) return@repeat
            // The fixed part after the name is TYPE(2), CLASS(2), TTL(4), RDLENGTH(2), so the type
            // sits at pos and the length at pos+8.
            val rtype    = (buf[pos].toInt() and 0xFF shl 8) or (buf[pos + 1].toInt() and 0xFF)
            val rdlength = (buf[pos + 8].toInt() and 0xFF shl 8) or (buf[pos + 9].toInt() and 0xFF)
            pos += 10
            // Only A records with four data bytes become addresses; other record types are skipped
            // by advancing past their rdlength bytes.
            if (rtype == 1 && rdlength == 4 && pos + 4 <= len) {
                addresses += InetAddress.getByAddress(buf.copyOfRange(pos, pos + 4))
            }
            pos += rdlength
        }
        return addresses
    }
}
