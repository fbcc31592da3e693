package pl.aldemex.sip.product

/** How long recordings are kept, in days; 0 keeps them forever. */
object RecordingRetention {
    const val MAX_DAYS = 3650

    /**
     * Both ends are valid: 0 means forever, and 3650 is the upper limit.
     */
    fun valid(days: Int): Boolean = days in 0..MAX_DAYS
}
