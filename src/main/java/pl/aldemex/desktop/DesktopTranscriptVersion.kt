/*
 * A saved transcript version; keeping the pre-edit original marks it as manually edited.
 */
package pl.aldemex.desktop

data class DesktopTranscriptVersion(
    val id: String,
    val createdAtMillis: Long,
    val transcript: DesktopTranscript,
    val original: DesktopTranscript? = null,
    val automaticTokens: List<List<DesktopTranscriptToken>> = emptyList(),
) {
    val manuallyEdited: Boolean get() = original != null
    /**
     * Shows only id and edit flag, not transcript content.
     */
    override fun toString(): String = "DesktopTranscriptVersion(id=$id, manuallyEdited=$manuallyEdited)"
}
