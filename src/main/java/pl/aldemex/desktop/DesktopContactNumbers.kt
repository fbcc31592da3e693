/*
 * Normalizes raw phone strings into comparison keys and resolves a number to a display name when
 * exactly one contact owns it.
 */
package pl.aldemex.desktop

object DesktopContactNumbers {
    fun key(raw: String): String? {
        val value = raw.trim().removePrefix("tel:")
        if (value.any { !(it.isDigit() || it in "+-(). /\u00a0") }) return null
        var digits = value.filter { it.isDigit() || it == '+' }
        // The 00 international prefix becomes +, so "0048 123" yields "+48123".
        if (digits.startsWith("00")) digits = "+${digits.drop(2)}"
        // An empty or overlong result fails the pattern and yields null.
        return digits.takeIf { it.matches(Regex("""\+?[0-9]{1,32}"""))  }
    }

    /**
     * The + is dropped only when at least seven digits remain, so "+48123456789" matches
     * "48123456789", while short numbers keep it.
     */
    fun matchKey(raw: String): String? =
        key(raw)?.let { value -> if (value.removePrefix("+").length >= 7) value.removePrefix("+") else value }

    fun name(contacts: List<DesktopContact>, raw: String?, restricted: Boolean = false): String? {
        if (restricted || raw == null) return null
        val normalized = matchKey(raw) ?: return null
        // Zero or several matching contacts give null; otherwise the name is used, then the
        // company, and null if both are blank.
        return contacts.singleOrNull { contact ->
            contact.numbers.any { matchKey(it.number) == normalized }
        }?.let { it.name.ifBlank { it.company }.takeIf(String::isNotBlank) }
    }
}
