package pl.aldemex.desktop

/** Transcription options; disabled by default. */
data class DesktopTranscriptionOptions(
    val enabled: Boolean = false,
    val automatic: Boolean = false,
    val onlyOnAc: Boolean = true,
    val onlyWhenIdle: Boolean = false,
    val language: String = "pl",
) {
    /** Falls back to Polish when [language] is not a supported code. */
    fun validated(): DesktopTranscriptionOptions = copy(
        language = language.takeIf { it in LANGUAGES } ?: "pl",
    )

    companion object {
        // "auto" is accepted as a language alongside the concrete codes.
        val LANGUAGES = setOf(
            "pl", "en", "de", "fr", "es", "it", "pt", "uk", "zh",
            "th", "vi", "cs", "sk", "auto",
        )
    }
}
