/*
 * Turns one semicolon-separated browse line into a record for the _bitcaller._udp service on
 * local, or returns null when any check fails. A removal line ("-") gives a record with no TXT
 * data. A resolved line ("=") must also carry port 49156, an address and exactly one each of the
 * v, g and p TXT entries.
 */
package pl.aldemex.desktop

class DesktopAvahiRecord(
    val service: String,
    val removed: Boolean,
    val txt: Map<String, ByteArray>,
    val address: String = "",
) {
    companion object {
        const val MAX_LINE = 4096

        fun parse(line: String): DesktopAvahiRecord? {
            if (line.length > MAX_LINE) return null
            // The limit of 10 keeps any semicolons inside the TXT text in parts[9].
            val parts = line.split(';', limit = 10)
            if (parts.size < 6 || parts[0] !in setOf("=", "-") ||
                parts[4] != "_bitcaller._udp" || parts[5] != "local" ||
                parts[1].isBlank() || parts[1].length > 64 ||
                parts[2] !in setOf("IPv4", "IPv6") ||
                parts[3].isBlank() || parts[3].length > 252
            ) return null
            // Interface, protocol, name, type and domain form the key that a removal and its
            // earlier resolved line share.
            val service = parts.subList(1, 6).joinToString(";")
            if (parts[0] == "-") return DesktopAvahiRecord(service, true, emptyMap())
            if (parts.size != 10 || parts[8].toIntOrNull() != 49156) return null
            val values = LinkedHashMap<String, ByteArray>()
            var rest = parts[9].trim()
            while (rest.isNotEmpty()) {
                val match = Regex("""^"([vgp])=([A-Za-z0-9+/=]{1,240})"""").find(rest)
                    ?: return null
                val (key, value) = match.destructured
                // A repeated key makes put return the old value, so the line is rejected.
                if (values.put(key, value.toByteArray(Charsets.US_ASCII)) != null) return null
                rest = rest.substring(match.value.length)
                if (rest.isNotEmpty() && !rest.startsWith(' ')) return null
                rest = rest.trimStart(' ')
            }
            if (values.keys != setOf("v", "g", "p")) return null
            if (!parts[7].matches(Regex("""[0-9A-Fa-f:.]{2,64}"""))) return null
            return DesktopAvahiRecord(service, false, values, parts[7])
        }
    }

    fun onInterface(name: String?): Boolean =
        name != null && service.startsWith("$name;IPv4;")

    override fun toString(): String = "DesktopAvahiRecord(redacted)"
}
