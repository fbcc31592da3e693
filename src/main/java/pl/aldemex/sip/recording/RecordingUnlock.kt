package pl.aldemex.sip.recording

/** The form of a login that recording grants are signed for. */
object RecordingUnlock {
    private val LOGIN = Regex("[A-Za-z0-9_.~+\\-]{1,128}")

    /**
     * Surrounding whitespace is dropped; any other character outside the pattern, or more than 128
     * characters, yields null.
     */
    fun normalizedLogin(login: String): String? = login.trim().takeIf(LOGIN::matches)
}
