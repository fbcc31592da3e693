package pl.aldemex.sip.product

/** Text keys of the call-note field. */
object ProductCallLabels {
    /**
     * These are text keys, not shown text; renaming one breaks the lookup.
     */
    const val callNote = "call_note"
    const val notePlaceholder = "call_note_placeholder"
}
