package pl.aldemex.sip.update

/** A release offered by the feed: its version, the package file for this installation and its SHA-256. */
class UpdateRelease(
    val version: String,
    val sha256: String,
    val file: String,
    private val notes: Map<String, String>,
) {
    /** The release notes in [language], else in English, else in Polish. */
    fun notes(language: String): String = notes[language] ?: notes["en"] ?: notes["pl"].orEmpty()

    /**
     * Strictly newer only; an equal version is not offered.
     */
    fun newerThan(version: String): Boolean = compare(this.version, version) > 0

    companion object {
        /** Compares dotted numeric versions part by part; a missing part counts as 0. */
        fun compare(left: String, right: String): Int {
            // Parts compare as numbers, so 1.10 is newer than 1.9; a non-numeric part counts as 0,
            // so 1.2-beta compares as 1.0.
            val a = left.split('.').map { it.toIntOrNull() ?: 0 }
            val b = right.split('.').map { it.toIntOrNull() ?: 0 }
            for (index in 0 until maxOf(a.size, b.size)) {
                val difference = a.getOrElse(index) { 0 }.compareTo(b.getOrElse(index) { 0 })
                if (difference != 0) return difference
            }
            return 0
        }
    }
}
