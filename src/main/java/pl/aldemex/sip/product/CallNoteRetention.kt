package pl.aldemex.sip.product

/** How many call notes are kept, and which history entries survive trimming. */
object CallNoteRetention {
    const val NOTE_LIMIT = 5000
    const val UNNOTED_LIMIT = 500

    /** Refuses a note that would be one more than the limit; editing or clearing an existing note is allowed. */
    fun checkNewNote(oldNote: String, newNote: String, existingNonBlankCount: Int) {
        // Only turning a blank note into a non-blank one counts as new, so at 5000 notes an
        // existing note can still be edited or cleared.
        if (oldNote.isBlank() && newNote.isNotBlank() && existingNonBlankCount >= NOTE_LIMIT) {
            throw CallNoteLimitException()
        }
    }

    /** Keeps every entry with a note and the first [UNNOTED_LIMIT] entries without one, in their order. */
    fun <T> retain(entries: List<T>, note: (T) -> String): List<T> {
        var unnoted = 0
        // The counter moves only for blank notes, because `||` stops at a non-blank one; the 501st
        // blank entry onward is dropped.
        return entries.filter { note(it).isNotBlank() || unnoted++ < UNNOTED_LIMIT }
    }
}
