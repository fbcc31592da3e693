package pl.aldemex.sip.product

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The DNS-SD TXT record colleagues announce: `v` (version), `g` (group id) and `p` (the peer, sealed
 * with AES-GCM under the group key). Colleagues are the accounts of one customer on one server: the
 * customer is the part of the login before its last `_`, `.` or `-`; a login without one has no group.
 */
object ColleagueProtocol {
    private const val VERSION = "1"
    private const val NAME_BYTES = 100
    private val random = SecureRandom()

    class Group(val id: String, val key: ByteArray)

    class Peer(val installation: UUID, val entry: InternalDirectoryEntry)

    class Encoded(val group: String, val payload: String)

    fun group(server: String, login: String): Group? {
        // Here -1 (no separator) and 0 (leading separator) both give no group; for example
        // "acme_12" gives the customer "acme".
        val separator = login.trim().indexOfLast { it in "_.-" }
        if (server.isBlank() || separator <= 0) return null
        val customer = login.trim().substring(0, separator).lowercase()
        // Every login of one customer on one server derives the same 32-byte key, so AES-256 is
        // used. The server is compared without case or a trailing dot.
        val key = sha256("bitcaller-colleagues\u0000${server.trim().trimEnd('.').lowercase()}\u0000$customer".toByteArray())
        // The id is 12 bytes of a further hash, 16 Base64 characters. It tells peers apart by
        // group without exposing the key.
        val id = Base64.getEncoder().encodeToString(sha256(key + "group".toByteArray()).copyOf(12))
        return Group(id, key)
    }

    fun encode(group: Group, peer: Peer): Encoded {
        val number = peer.entry.number.toByteArray(Charsets.US_ASCII)
        val name = fit(peer.entry.name)
        // The layout is 16 bytes of UUID, then a length byte and the number, then a length byte
        // and the name. [fit] keeps the name length within a byte.
        val plain = ByteBuffer.allocate(16 + 2 + number.size + name.size)
            .putLong(peer.installation.mostSignificantBits).putLong(peer.installation.leastSignificantBits)
            .put(number.size.toByte()).put(number).put(name.size.toByte()).put(name).array()
        // Each encoding takes a fresh random 12-byte nonce; GCM must not reuse a nonce under one
        // key.
        val nonce = ByteArray(12).also(random::nextBytes)
        val sealed = cipher(Cipher.ENCRYPT_MODE, group, nonce).doFinal(plain)
        // The payload is the nonce followed by the ciphertext and its 16-byte tag.
        return Encoded(group.id, Base64.getEncoder().encodeToString(nonce + sealed))
    }

    /**
     * A linked map keeps the keys in v, g, p order.
     */
    fun txt(encoded: Encoded): Map<String, String> = linkedMapOf("v" to VERSION, "g" to encoded.group, "p" to encoded.payload)

    /** An instance name that tells nothing about the account. */
    fun serviceName(installation: UUID, accountId: String): String =
        "bitCaller-" + sha256("$installation/$accountId".toByteArray()).copyOf(8).joinToString("") { "%02x".format(it) }

    /** The peer in [txt], or null when it is not of [group], is this installation's own, or does not open. */
    fun parseTxt(group: Group, txt: Map<String, ByteArray>, installation: UUID): Peer? = runCatching {
        if (txt["v"]?.toString(Charsets.US_ASCII) != VERSION) return null
        if (txt["g"]?.toString(Charsets.US_ASCII) != group.id) return null
        val sealed = Base64.getDecoder().decode(txt["p"] ?: return null)
        // Anything shorter than a nonce plus a tag cannot open.
        if (sealed.size < 12 + 16) return null
        val plain = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, group, sealed.copyOf(12)).doFinal(sealed, 12, sealed.size - 12))
        val peerInstallation = UUID(plain.long, plain.long)
        // Length bytes are read unsigned. A length past the buffer throws, and runCatching turns
        // that into null.
        val number = ByteArray(plain.get().toInt() and 0xff).also { plain.get(it) }.toString(Charsets.US_ASCII)
        val name = ByteArray(plain.get().toInt() and 0xff).also { plain.get(it) }.toString(Charsets.UTF_8)
        // Trailing bytes mean a different layout. A peer with our own installation is our own
        // announcement.
        if (plain.hasRemaining() || peerInstallation == installation) return null
        if (!InternalNumbers.validExtension(number) || name.length > 40 || name.any(Char::isISOControl)) return null
        Peer(peerInstallation, InternalDirectoryEntry(name, number))
    }.getOrNull()

    private fun cipher(mode: Int, group: Group, nonce: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(group.key, "AES"), GCMParameterSpec(128, nonce))
        // The group id is authenticated data, so a payload moved under another `g` fails to open.
        updateAAD(group.id.toByteArray(Charsets.US_ASCII))
    }

    private fun fit(name: String): ByteArray {
        var value = name
        // Drops characters from the end until the UTF-8 form fits NAME_BYTES.
        while (value.toByteArray(Charsets.UTF_8).size > NAME_BYTES) value = value.dropLast(1)
        return value.toByteArray(Charsets.UTF_8)
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
