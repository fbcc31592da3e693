package pl.aldemex.sip.call

/** What counts as a dialable number: digits, '*' and '#', with an optional leading '+'. */
object ProductDialNumberPolicy {
    private const val SEPARATORS = "-(). /\u00a0"
    private val DIALABLE = Regex("""\+?[0-9*#]{1,32}""")

    /** The canonical dial string with visual separators removed, or null when [value] is not a number. */
    fun normalize(value: String?): String? {
        val compact = value?.trim()?.filterNot { it in SEPARATORS } ?: return null
        return compact.takeIf(DIALABLE::matches)
    }

    /** Deletes every character a number field does not accept; '+' is kept only as the first character. */
    @JvmStatic
    fun filterForEntry(text: String): String = buildString {
        text.forEach { char ->
            if (char in '0'..'9' || char == '*' || char == '#' || char == '+' && isEmpty()) append(char)
        }
    }
}
