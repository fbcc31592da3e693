package pl.aldemex.sip.product

import java.text.Normalizer

/** Search that ignores case and diacritics; folding keeps one character per character, so offsets carry over. */
object ProductSearch {
    /**
     * These letters have no NFD decomposition, so they are mapped by hand.
     */
    private val SPECIAL = mapOf('ł' to 'l', 'đ' to 'd', 'ø' to 'o', 'ħ' to 'h', 'ı' to 'i')

    fun fold(value: String): String = buildString(value.length) {
        value.forEach { char ->
            val lower = char.lowercaseChar()
            // The first character of NFD is the base letter without its marks, so 'ą' gives 'a'
            // and the length stays the same.
            append(SPECIAL[lower] ?: Normalizer.normalize(lower.toString(), Normalizer.Form.NFD).first())
        }
    }

    /**
     * Only the query is trimmed.
     */
    fun contains(text: String, query: String): Boolean = fold(text).contains(fold(query.trim()))

    /** A name containing the query, or a number containing the query's digits. */
    fun matches(name: String, number: String, query: String): Boolean {
        val needle = query.trim()
        if (contains(name, needle)) return true
        val digits = needle.filter(Char::isDigit)
        // Digits are matched only when the query is digits and phone punctuation, so "Anna 12"
        // never matches by number.
        return digits.isNotEmpty() && needle.all { it.isDigit() || it in "+-(). " } &&
            number.filter(Char::isDigit).contains(digits)
    }

    /** Inclusive ranges of [value] that match [query]; none for a blank query. */
    fun matchRanges(value: String, query: String): List<IntRange> {
        val needle = fold(query.trim())
        if (needle.isEmpty()) return emptyList()
        val haystack = fold(value)
        val ranges = mutableListOf<IntRange>()
        var index = haystack.indexOf(needle)
        while (index >= 0) {
            ranges += index until index + needle.length
            // The search resumes after each match, so ranges never overlap; "aaa" with "aa" gives
            // only 0..1.
            index = haystack.indexOf(needle, index + needle.length)
        }
        return ranges
    }
}
