package pl.aldemex.sip.product

/** Edits and stores the list of colleagues an account can call on their extensions. */
object InternalDirectory {
    const val LIMIT = 200

    /** One line per colleague, number and name separated by a tab. */
    fun encode(entries: List<InternalDirectoryEntry>): String =
        entries.joinToString("\n") { "${it.number}\t${it.name}" }

    /**
     * A line without a tab throws IllegalArgumentException. Empty lines are skipped, so "" gives
     * no entries.
     */
    fun decode(value: String): List<InternalDirectoryEntry> =
        value.split('\n').filter(String::isNotEmpty).map { line ->
            require('\t' in line) { "Invalid directory entry" }
            // Split at the first tab. Names cannot hold a tab, because validEntry rejects control
            // characters.
            InternalDirectoryEntry(line.substringAfter('\t'), line.substringBefore('\t'))
        }

    fun valid(entries: List<InternalDirectoryEntry>): Boolean =
        entries.size <= LIMIT && entries.all(::validEntry) && entries.map { it.number }.distinct().size == entries.size

    /** Adds [entry], or replaces the one numbered [original]; null when the result would not be valid. */
    fun put(
        entries: List<InternalDirectoryEntry>,
        original: String?,
        entry: InternalDirectoryEntry,
    ): List<InternalDirectoryEntry>? {
        // Replacing a number that is not in the list gives null.
        if (original != null && entries.none { it.number == original }) return null
        val others = entries.filterNot { it.number == original }
        // Clashing only with the others lets a replacement keep its own number.
        if (others.any { it.number == entry.number }) return null
        // A replacement keeps its position in the list.
        val updated = if (original == null) entries + entry else entries.map { if (it.number == original) entry else it }
        return updated.takeIf(::valid)
    }

    /**
     * Removing an absent number returns the same entries.
     */
    fun remove(entries: List<InternalDirectoryEntry>, number: String): List<InternalDirectoryEntry> =
        entries.filterNot { it.number == number }

    private fun validEntry(entry: InternalDirectoryEntry): Boolean =
        InternalNumbers.validExtension(entry.number) && entry.name.length <= 40 && entry.name.none(Char::isISOControl)
}
