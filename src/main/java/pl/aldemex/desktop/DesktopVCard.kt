/*
 * Parses vCard bytes into DesktopContact lists and writes contacts back out as vCard 3.0 text.
 * parse first settles the byte encoding. It then joins folded and quoted-printable soft-broken
 * physical lines into logical lines. Last, it gathers decoded properties between BEGIN and END
 * markers and maps them to name, company, note and numbers. export writes a fixed set of
 * properties per contact, escaping values and folding lines to 75 bytes. Both directions pass the
 * contacts through DesktopContactsStore.validate.
 */
package pl.aldemex.desktop

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Base64

internal object DesktopVCard {
    fun parse(bytes: ByteArray): List<DesktopContact> {
        // Rejects input above 16 MiB before any decoding work is done.
        require(bytes.size <= 16 * 1_048_576)
        // UTF-16 input with a byte order mark is decoded, then re-encoded by toByteArray as UTF-8,
        // so later steps see UTF-8 bytes like any other input.
        val source = if (
            bytes.size >= 2 && (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ||
                bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte())
        ) decodeText(bytes).toByteArray() else bytes
        // The UTF-8 byte order mark as it appears when read through ISO-8859-1
        val raw = String(source, Charsets.ISO_8859_1).removePrefix("\u00EF\u00BB\u00BF")
            .replace("\r\n", "\n").replace('\r', '\n')
        // ISO-8859-1 maps each byte to one char, so the original bytes survive until each field's
        // charset decoding turns them back into bytes.
        val physical = raw.split('\n')
        val logical = mutableListOf<String>()
        for (line in physical) {
            if (logical.isEmpty()) {
                logical.add(line)
            } else if (logical.last().substringBefore(':')
                    .contains("ENCODING=QUOTED-PRINTABLE", true) &&
                logical.last().endsWith('=')) {
                // A quoted-printable value ending in '=' is a soft line break. The '=' is dropped
                // and the next line is appended after losing one leading space or tab. This is
                // checked before ordinary folding so that it takes precedence.
                logical[logical.lastIndex] = logical.last().dropLast(1) +
                    line.removePrefix(" ").removePrefix("\t")
            } else if (line.startsWith(' ') || line.startsWith('\t')) {
                // Ordinary folding removes exactly one leading blank, e.g. "NOTE:ab" followed by "
                // cd" gives "NOTE:abcd".
                logical[logical.lastIndex] = logical.last() + line.drop(1)
            } else {
                logical.add(line)
            }
        }
        val result = mutableListOf<DesktopContact>()
        // Stays null outside a card; inside one, it collects raw parameter text paired with the
        // decoded value.
        var current: MutableList<Pair<String, String>>? = null
        for (line in logical) {
            when {
                line.equals("BEGIN:VCARD", true) -> {
                    // A nested BEGIN without a preceding END fails.
                    require(current == null)
                    current = mutableListOf()
                }
                line.equals("END:VCARD", true) -> {
                    // An END with no open card fails.
                    val fields = requireNotNull(current)
                    current = null
                    require(fields.any {
                        it.first.equals("VERSION", true) &&
                            it.second in setOf("2.1", "3.0", "4.0")
                    })
                    var name = ""
                    var structuredName = ""
                    var company = ""
                    var note = ""
                    val numbers = mutableListOf<DesktopContactNumber>()
                    // Maps a group prefix to its label, e.g. "item0.X-ABLabel:Work" gives item0 to
                    // Work, with any _!< >!_ wrapper removed.
                    val labels = fields.filter {
                        it.first.substringBefore(';').substringAfter('.')
                            .equals("X-ABLabel", true)
                    }.associate {
                        it.first.substringBefore('.') to
                            unescape(it.second).removePrefix("_!<").removeSuffix(">!_")
                    }
                    fields.forEach { (lead, value) ->
                        val parts = lead.split(';')
                        val property = parts.first().substringAfter('.').uppercase()
                        when (property) {
                            "N" -> {
                                val n = splitEscaped(value, ';').map(::unescape)
                                // Orders N components as prefix, given, additional, family, suffix
                                // and skips blanks, e.g. "Doe;John;;Dr.;" gives "Dr. John Doe".
                                structuredName = listOf(3, 1, 2, 0, 4)
                                    .mapNotNull { n.getOrNull(it)?.takeIf(String::isNotBlank) }
                                    .joinToString(" ")
                            }
                            "FN" -> name = unescape(value)
                            "ORG" -> company = splitEscaped(value, ';').map(::unescape)
                                .filter(String::isNotBlank).joinToString(" · ")
                            "TEL" -> {
                                // Keeps TYPE= values and bare parameters but drops other key=value
                                // pairs, e.g. "TEL;TYPE=cell;VALUE=uri" gives "cell".
                                val type = parts.drop(1)
                                    .filterNot { it.contains('=') && !it.startsWith("TYPE=", true) }
                                    .joinToString(",") { it.substringAfter('=').trim('"') }
                                // A label from the same group overrides the type. The value loses
                                // a "tel:" prefix, and each %XX escape becomes the single char
                                // with that code.
                                numbers += DesktopContactNumber(labels[
                                    parts.first().substringBefore('.')] ?: type,
                                    unescape(value).removePrefix("tel:").replace(
                                        Regex("%([0-9A-Fa-f]{2})")) {
                                        it.groupValues[1].toInt(16).toChar().toString()
                                    })
                            }
                            "NOTE" -> note = unescape(value)
                        }
                    }
                    // Name falls back from FN to the assembled N, then to company, then to the
                    // first number.
                    if (name.isBlank()) name = structuredName.ifBlank {
                        company.ifBlank { numbers.firstOrNull()?.number.orEmpty() }
                    }
                    // A card is kept only if some fallback produced a name; blank numbers are
                    // dropped from kept cards.
                    if (name.isNotBlank() || company.isNotBlank()) {
                        result += DesktopContact(name = name, company = company,
                            numbers = numbers.filter { it.number.isNotBlank() }, note = note)
                    }
                    // Checked after each card so that oversized input fails before the whole file
                    // is read.
                    require(result.size <= DesktopContactsStore.MAX_CONTACTS)
                }
                // Lines outside a card or without ':' are ignored.
                current != null && line.contains(':') -> {
                    val lead = line.substringBefore(':')
                    val value = line.substringAfter(':')
                    val property = lead.substringBefore(';').substringAfter('.').uppercase()
                    // Only properties read later are decoded; the group prefix is ignored for this
                    // test.
                    if (property !in setOf("VERSION", "FN", "N", "ORG", "NOTE", "TEL",
                            "X-ABLABEL")) continue
                    // Takes the CHARSET parameter, quoted or not, and defaults to UTF-8;
                    // Charset.forName throws for an unknown name.
                    val charsetName = Regex("""(?i)(?:^|;)CHARSET="?([^;"]+)""")
                        .find(lead)?.groupValues?.get(1) ?: "UTF-8"
                    val charset = Charset.forName(charsetName)
                    // Whitespace is stripped before Base64 decoding. Plain values are turned back
                    // into their bytes through ISO-8859-1. Decoders from newDecoder report
                    // malformed input instead of replacing it.
                    val decoded = when {
                        lead.contains("ENCODING=QUOTED-PRINTABLE", true) ->
                            quotedPrintable(value, charset)
                        Regex("""(?i)(?:^|;)ENCODING=(?:B|BASE64)(?:;|$)""")
                            .containsMatchIn(lead) -> charset.newDecoder()
                            .decode(ByteBuffer.wrap(Base64.getDecoder().decode(
                                value.filterNot(Char::isWhitespace)))).toString()
                        else -> charset.newDecoder().decode(
                            ByteBuffer.wrap(value.toByteArray(Charsets.ISO_8859_1))).toString()
                    }
                    current.add(lead to decoded)
                }
            }
        }
        // An unclosed card or a file with no usable contact fails.
        require(current == null && result.isNotEmpty()) { "Invalid or empty vCard" }
        DesktopContactsStore.validate(result)
        return result
    }

    fun export(contacts: List<DesktopContact>): String {
        DesktopContactsStore.validate(contacts)
        // Every card ends with CRLF, and cards are concatenated without a separator.
        return contacts.joinToString("") { contact ->
            buildList {
                add("BEGIN:VCARD")
                add("VERSION:3.0")
                // FN falls back to company, while N carries the whole name in the given-name slot.
                add("FN:${escape(contact.name.ifBlank { contact.company })}")
                add("N:;${escape(contact.name)};;;")
                add("ORG:${escape(contact.company)}")
                add("NOTE:${escape(contact.note)}")
                // Each number gets its own itemN group so parse can pair its label with it again.
                contact.numbers.forEachIndexed { index, number ->
                    add("item$index.TEL:${escape(number.number)}")
                    if (number.label.isNotBlank()) add("item$index.X-ABLabel:${escape(number.label)}")
                }
                add("END:VCARD")
            }.joinToString("\r\n", postfix = "\r\n", transform = ::fold)
        }
    }

    /**
     * Folds a line so that each physical line holds at most 75 UTF-8 bytes without splitting a
     * code point; the leading space of a continuation counts as one byte. For example, 80 ASCII
     * chars give 75, then CRLF, a space and 5.
     */
    private fun fold(line: String): String {
        val output = StringBuilder()
        var used = 0
        line.codePoints().forEach { codePoint ->
            val value = String(Character.toChars(codePoint))
            val length = value.toByteArray().size
            if (used + length > 75) {
                output.append("\r\n "); used = 1
            }
            output.append(value); used += length
        }
        return output.toString()
    }

    /**
     * Backslashes are doubled first so that the escapes added afterwards are not doubled; all line
     * breaks become a literal \n.
     */
    private fun escape(value: String): String = value.replace("\\", "\\\\")
        .replace("\r\n", "\n").replace('\r', '\n')
        .replace("\n", "\\n")
        .replace(";", "\\;").replace(",", "\\,")

    /**
     * A backslash followed by n or N gives a newline, and any other escaped char is kept as is; a
     * lone trailing backslash is kept.
     */
    private fun unescape(value: String): String {
        val output = StringBuilder()
        var escaped = false
        value.forEach { character ->
            if (escaped) {
                output.append(
                    when (character) {
                        'n', 'N' -> '\n'
                        else -> character
                    },
                )
                escaped = false
            } else if (character == '\\') escaped = true else output.append(character)
        }
        if (escaped) output.append('\\')
        return output.toString()
    }

    /**
     * Splits only on delimiters not escaped by a backslash and keeps the backslashes for unescape,
     * e.g. "a\;b;c" gives "a\;b" and "c".
     */
    private fun splitEscaped(value: String, delimiter: Char): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false
        value.forEach {
            if (it == delimiter && !escaped) {
                values += current.toString()
                current.clear()
            } else {
                // The escape flag toggles across consecutive backslashes, so after two of them the
                // next delimiter splits again.
                current.append(it); escaped = it == '\\' && !escaped; if (it != '\\') escaped = false
            }
        }
        values += current.toString()
        return values
    }

    /**
     * Each "=XX" becomes one byte, and other chars are written as their low byte; the bytes are
     * then decoded in the given charset.
     */
    private fun quotedPrintable(value: String, charset: Charset): String {
        val bytes = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            if (value[index] == '=') {
                // Requires two chars after '='; non-hex digits make toInt throw.
                require(index + 2 < value.length)
                bytes.write(value.substring(index + 1, index + 3).toInt(16))
                index += 3
            } else {
                bytes.write(value[index].code); index++
            }
        }
        return bytes.toString(charset)
    }

    /**
     * A UTF-16 byte order mark picks the byte order and is skipped; otherwise the bytes are
     * decoded as strict UTF-8 and a leading U+FEFF is removed.
     */
    internal fun decodeText(bytes: ByteArray): String = when {
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        else -> Charsets.UTF_8.newDecoder()
            .decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
    }
}
