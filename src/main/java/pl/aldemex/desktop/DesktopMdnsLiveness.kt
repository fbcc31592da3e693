/*
 * Checks which advertised service records still answer over multicast DNS. probe keeps the records
 * on the selected network interface whose address shares a subnet with it, and sends each one a
 * TXT query built by query with its own transaction id. It then listens for up to 1200 ms. A reply
 * counts only if it comes from port 5353 and the record's own address, carries that id, and passes
 * matches. The result holds the service strings of the records that answered, in the order they
 * answered.
 */
package pl.aldemex.desktop

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

internal object DesktopMdnsLiveness {
    fun probe(records: List<DesktopAvahiRecord>): Set<String> {
        val result = linkedSetOf<String>()
        val selected = DesktopNetwork.read()
        // Only selections with source 1 or 3 and a non-blank address are probed; otherwise nothing
        // is reported live.
        if (selected.source !in setOf(1, 3) || selected.address.isBlank()) return emptySet()
        // Queries leave from the selected address on an ephemeral port, and the socket is closed
        // when probing ends, even on failure.
        MulticastSocket(InetSocketAddress(InetAddress.getByName(selected.address), 0)).use { socket ->
            socket.networkInterface = NetworkInterface.getByName(selected.interfaceName)
            socket.timeToLive = 255
            // The short receive timeout lets the wait loop recheck its deadline and interruption
            // about every 150 ms.
            socket.soTimeout = 150
            val pending = linkedMapOf<Int, Pair<DesktopAvahiRecord, InetAddress>>()
            // Each id is a random base plus the record's index, so a reply maps back to its
            // record: for example, base 40000 gives index 3 the id 40003.
            val base = ThreadLocalRandom.current().nextInt(1, 65_000)
            records.take(200).forEachIndexed { index, record ->
                runCatching {
                    // Any exception while preparing or sending a record skips only that record.
                    // The first field of the service string names the interface, used as scope id
                    // and for the lookup below.
                    if (!record.onInterface(selected.interfaceName)) return@runCatching
                    val service = record.service.split(';')
                    // Link-local IPv6 addresses need the interface as scope id
                    val suffix = if (':' in record.address && record.address.startsWith("fe80", true)) "%${service[0]}" else ""
                    val address = InetAddress.getByName(record.address + suffix)
                    if (address.isAnyLocalAddress || address.isMulticastAddress) return@runCatching
                    val networkInterface = NetworkInterface.getByName(service[0]) ?: return@runCatching
                    // The peer must share a subnet with one of that interface's addresses.
                    if (!networkInterface.isUp || networkInterface.isLoopback || networkInterface.interfaceAddresses.none { it.sameSubnet(address) }) return@runCatching
                    val id = base + index
                    val payload = query(record, id)
                    // The entry is stored only after query succeeds, so a name that cannot be
                    // encoded never waits for a reply.
                    pending[id] = record to address
                    socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName("224.0.0.251"), 5353))
                }
            }
            // Waiting stops early once every query is answered or the thread is interrupted.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1200)
            while (pending.isNotEmpty() && System.nanoTime() < deadline && !Thread.currentThread().isInterrupted) {
                val packet = DatagramPacket(ByteArray(4096), 4096)
                try { socket.receive(packet) } catch (e: SocketTimeoutException) { continue }
                // Anything not from port 5353, or shorter than a 12-byte DNS header, is ignored.
                if (packet.port != 5353 || packet.length < 12) continue
                val data = packet.data.copyOf(packet.length)
                val id = ((data[0].toInt() and 255) shl 8) or (data[1].toInt() and 255)
                val expected = pending[id] ?: continue
                // The same answer sent by another host does not count.
                if (packet.address == expected.second && matches(data, id, expected.first.txt)) {
                    result += expected.first.service
                    pending -= id
                }
            }
        }
        return result
    }

    private fun InterfaceAddress.sameSubnet(peer: InetAddress): Boolean {
        val mine = address.address; val theirs = peer.address
        // Different address families, and prefix lengths of 0 or longer than the address, never
        // match.
        if (mine.size != theirs.size || networkPrefixLength.toInt() !in 1..(mine.size * 8)) return false
        for (i in mine.indices) {
            // With prefix 20, byte 2 compares its top 4 bits (mask 240) and byte 3 compares none
            // (mask 0).
            val bits = (networkPrefixLength - i * 8).coerceIn(0, 8)
            val mask = (255 shl (8 - bits)) and 255
            if (mine[i].toInt() and mask != theirs[i].toInt() and mask) return false
        }
        return true
    }

    // Builds a TXT query for the service instance named in the record
    internal fun query(record: DesktopAvahiRecord, id: Int): ByteArray {
        val parts = record.service.split(';')
        // The third field is the instance name, where a backslash with three decimal digits
        // becomes that character code, e.g. \032 a space.
        val instance = parts[2].replace(Regex("\\\\([0-9]{3})")) { Char(it.groupValues[1].toInt()).toString() }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use {
            // Header: the id, zero flags, one question and no other records.
            it.writeShort(id); it.writeShort(0); it.writeShort(1); repeat(3) { _ -> it.writeShort(0) }
            // Each label is its UTF-8 length then its bytes; an empty label or one over 63 bytes
            // throws.
            for (label in listOf(instance) + "_bitcaller._udp".split('.') + "local") { val bytes = label.toByteArray(); require(bytes.size in 1..63); it.writeByte(bytes.size); it.write(bytes) }
            // Type 16, class 1: the TXT record in the internet class.
            it.writeByte(0); it.writeShort(16); it.writeShort(1)
        }
        return output.toByteArray()
    }

    // True when the response carries a live TXT record whose fields equal the expected ones
    internal fun matches(bytes: ByteArray, id: Int, txt: Map<String, ByteArray>): Boolean = try {
        var offset = 0
        fun u16(): Int { require(offset + 2 <= bytes.size); return ((bytes[offset++].toInt() and 255) shl 8) or (bytes[offset++].toInt() and 255) }
        // A compression pointer, with both top bits set in the length byte, takes one more byte
        // and ends the name. The 128-step cap and the bounds checks stop bad input from looping or
        // overrunning.
        fun name() { var steps = 0; while (true) { require(offset < bytes.size && steps++ < 128); val length = bytes[offset++].toInt() and 255; if (length == 0) return; if (length and 192 == 192) { require(offset < bytes.size); offset++; return }; require(length <= 63 && offset + length <= bytes.size); offset += length } }
        // The flags must mark a response with no error code.
        require(u16() == id && u16() and 32783 == 32768)
        val questions = u16(); val answers = u16(); val authorities = u16(); val additional = u16()
        require(questions <= 8 && answers + authorities + additional in 1..64)
        repeat(questions) { name(); u16(); u16() }
        var found = false
        repeat(answers + authorities + additional) {
            name(); val type = u16(); val klass = u16(); val ttlHigh = u16(); val ttlLow = u16(); val length = u16(); val end = offset + length; require(end <= bytes.size)
            // Only TXT records in class 1, ignoring the top class bit, with a non-zero TTL are
            // checked. Each string needs at least two bytes with '=' second, the first byte being
            // the key, and a repeated key throws. Keys and values must equal the expected ones
            // exactly.
            if (type == 16 && klass and 32767 == 1 && (ttlHigh != 0 || ttlLow != 0)) { val fields = linkedMapOf<String, ByteArray>(); while (offset < end) { val size = bytes[offset++].toInt() and 255; require(offset + size <= end && size >= 2); val field = bytes.copyOfRange(offset, offset + size); offset += size; require(field[1].toInt().toChar() == '='); require(fields.put(field[0].toInt().toChar().toString(), field.copyOfRange(2, field.size)) == null) }; if (fields.keys == txt.keys && txt.all { fields[it.key]!!.contentEquals(it.value) }) found = true }
            offset = end
        }
        found
    } catch (e: Exception) {
        false
    }
}
