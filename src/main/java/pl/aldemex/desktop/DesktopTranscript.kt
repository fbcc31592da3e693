/*
 * Holds one recording's speaker-tagged segments and renders them as timestamped plain text or SRT
 * cues. It searches the segments through ProductSearch folding, and merges separate local and
 * remote segment lists into one time-ordered transcript.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.ProductSearch

data class DesktopTranscript(
    val language: String,
    val segments: List<DesktopTranscriptSegment>,
    val engine: String = "whisper.cpp large-v3-turbo",
    val requestedLanguage: String = language,
    val modelIdentity: String = "",
) {
    val metadata: DesktopTranscriptMetadata
        get() = DesktopTranscriptMetadata(language, requestedLanguage, modelIdentity)

    /**
     * Keeps segment text out of string output; the data-class default would print every field.
     */
    override fun toString(): String = "DesktopTranscript(redacted)"

    fun plainText(): String =
        segments.joinToString("\n") { "[${desktopTranscriptTime(it.startMs)}] ${it.speaker.label}: ${it.text}" }

    /**
     * Cue numbers start at firstIndex, and blank lines inside a segment are dropped because in SRT
     * a blank line ends a cue.
     */
    fun srt(firstIndex: Int = 1): String =
        segments.mapIndexed { offset, segment ->
            buildString {
                appendLine("${firstIndex + offset}")
                appendLine("${desktopTranscriptTime(segment.startMs, true)} --> ${desktopTranscriptTime(segment.endMs, true)}")
                appendLine("${segment.speaker.label}: ${segment.text.lineSequence().filter { it.isNotBlank() }.joinToString("\n")}")
            }
        }.joinToString("\n")

    fun matches(query: String): Boolean = ProductSearch.contains(segments.joinToString(" ") { it.text }, query)

    /**
     * A blank query yields the first segment, or null if there are none. Otherwise it returns a
     * copy of the first segment the match touches, stretched to cover every overlapped segment's
     * text and latest endMs.
     */
    fun firstMatch(query: String): DesktopTranscriptSegment? {
        val needle = ProductSearch.fold(query.trim())
        if (needle.isEmpty()) return segments.firstOrNull()
        val folded = segments.map { ProductSearch.fold(it.text) }
        val start = folded.joinToString(" ").indexOf(needle)
        if (start < 0) return null
        val end = start + needle.length
        // Walk the joined text (segments separated by one space) and keep the segments the match overlaps.
        var cursor = 0
        // Example: folded ["ab","cd"] join to "ab cd". The needle "b c" gives start 1 and end 4,
        // so segment 0 (0..2) and segment 1 (3..5) both match.
        val indexes = folded.indices.filter { index ->
            val segmentStart = cursor
            val segmentEnd = segmentStart + folded[index].length
            cursor = segmentEnd + 1
            start < segmentEnd && end > segmentStart
        }
        val firstIndex = indexes.firstOrNull() ?: return null
        val lastIndex = indexes.last()
        val first = segments[firstIndex]
        val combinedText = segments.subList(firstIndex, lastIndex + 1).joinToString(" ") { it.text }
        return first.copy(
            endMs = segments.subList(firstIndex, lastIndex + 1).maxOf { it.endMs },
            text = combinedText,
        )
    }

    companion object {
        fun merge(
            language: String,
            local: List<DesktopTranscriptSegment>,
            remote: List<DesktopTranscriptSegment>,
        ): DesktopTranscript {
            // Ties on startMs are ordered by speaker ordinal, then by endMs. The result keeps the
            // default engine and an empty modelIdentity.
            val segments = (local.map { it.copy(speaker = DesktopTranscriptSpeaker.LOCAL) } +
                remote.map { it.copy(speaker = DesktopTranscriptSpeaker.REMOTE) })
                .sortedWith(compareBy<DesktopTranscriptSegment> { it.startMs }.thenBy { it.speaker.ordinal }.thenBy { it.endMs })
            return DesktopTranscript(language, segments)
        }
    }
}
