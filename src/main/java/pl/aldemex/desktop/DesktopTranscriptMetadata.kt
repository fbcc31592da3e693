/*
 * Stores transcript language and model identity, deciding when another model counts as a change.
 */
package pl.aldemex.desktop

data class DesktopTranscriptMetadata(
    val language: String,
    val requestedLanguage: String = language,
    val modelIdentity: String = "",
    val completedModelIdentities: Set<String> = emptySet(),
) {
    val automaticallyDetected: Boolean get() = requestedLanguage == "auto" && language != "auto"

    /**
     * Blank identities, a match, or an already completed current identity all yield false.
     */
    fun modelChanged(currentIdentity: String): Boolean = modelIdentity.isNotBlank() &&
        currentIdentity.isNotBlank() &&
        modelIdentity != currentIdentity &&
        currentIdentity !in completedModelIdentities
}
