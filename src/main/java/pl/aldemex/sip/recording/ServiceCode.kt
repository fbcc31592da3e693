package pl.aldemex.sip.recording

/** Service codes typed on the dialer, `*#<digits>#`; they are handled by the program and never dialled. */
object ServiceCode {
    /**
     * Only a whole-input match counts; fromDialer returns an empty string for anything else, such
     * as "*#12".
     */
    private val ENTRY = Regex("""\*#([0-9]{1,32})#""")

    fun isServiceEntry(number: String): Boolean = ENTRY.matches(number.trim())

    /** The code's digits. */
    fun fromDialer(number: String): String = ENTRY.matchEntire(number.trim())?.groupValues?.get(1).orEmpty()
}
