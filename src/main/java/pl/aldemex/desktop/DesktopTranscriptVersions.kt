/*
 * Holds a list of transcript versions plus the id of the one treated as primary, and builds the
 * primary's metadata with the other model identities for its language folded in.
 */
package pl.aldemex.desktop

data class DesktopTranscriptVersions(
    val versions: List<DesktopTranscriptVersion>,
    val primaryId: String
) {
    /**
     * Throws NoSuchElementException when no version has primaryId, so the id must stay present in
     * the list.
     */
    val primary: DesktopTranscriptVersion get() = versions.first { it.id == primaryId }

    /** Other model identities requested in the same language are listed as alternates. */
    val primaryMetadata: DesktopTranscriptMetadata
        get() {
            val selected = primary.transcript.metadata
            // Blank and duplicate identities and the primary's own are dropped; for example,
            // models A, B, A in one language with A primary give {B}.
            return selected.copy(
                completedModelIdentities = versions.asSequence()
                    .map { it.transcript }
                    .filter { it.requestedLanguage == selected.requestedLanguage }
                    .map { it.modelIdentity }
                    .filter { it.isNotBlank() && it != selected.modelIdentity }
                    .toSet()
            )
        }

    companion object { const val MAX_VERSIONS = 5 }
}
