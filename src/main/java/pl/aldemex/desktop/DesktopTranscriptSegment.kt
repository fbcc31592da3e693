/*
 * One timed transcript segment with its speaker, text and optional tokens.
 */
package pl.aldemex.desktop

data class DesktopTranscriptSegment(
    val startMs: Long,
    val endMs: Long,
    val speaker: DesktopTranscriptSpeaker,
    val text: String,
    val tokens: List<DesktopTranscriptToken> = emptyList(),
) {
    /**
     * Prints no field values.
     */
    override fun toString(): String = "DesktopTranscriptSegment(redacted)"
}
