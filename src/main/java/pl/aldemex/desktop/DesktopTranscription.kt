/*
 * Finds digit runs in a segment's text, possibly joined by dots, commas, colons, slashes, plus
 * signs, dashes or spaces. It rates each run by the tokens overlapping it and pairs the weak ones
 * with a seek time from seekForCursor. desktopTranscriptTime renders milliseconds as hh:mm:ss,
 * adding milliseconds for SRT.
 */
package pl.aldemex.desktop

import java.util.Locale

/**
 * Alignment helpers for transcript segments plus checks for numbers the recognizer was unsure of.
 * A number is reported when its least confident token falls below the threshold.
 */
private val desktopNumberPattern = Regex("\\p{Nd}+(?:[.,:/+\\-–\\u00a0 ]\\p{Nd}+)*")

const val DESKTOP_NUMBER_CONFIDENCE_THRESHOLD = 0.70f

internal fun DesktopTranscriptSegment.uncertainNumbers(): List<DesktopUncertainNumber> =
    desktopNumberPattern.findAll(text).mapNotNull { match ->
        val first = match.range.first
        val endExclusive = match.range.last + 1
        // Half-open overlap test; tokens with NaN or infinite probability are ignored.
        val covered = tokens.filter {
            it.start < endExclusive && it.end > first && it.probability.isFinite()
        }
        // A number with no finite-probability token over it is not reported.
        val minimum = covered.minOfOrNull { it.probability } ?: return@mapNotNull null
        if (minimum >= DESKTOP_NUMBER_CONFIDENCE_THRESHOLD) return@mapNotNull null
        DesktopUncertainNumber(first, endExclusive, seekForCursor(first), minimum)
    }.toList()

fun DesktopTranscriptSegment.seekForCursor(offset: Int): Long {
    if (tokens.isEmpty() || text.isEmpty()) return startMs
    val cursor = offset.coerceIn(0, text.lastIndex)
    var start = cursor
    var end = cursor + 1
    // Only a cursor on a letter or digit widens to its whole word.
    if (text[cursor].isLetterOrDigit()) {
        while (start > 0 && text[start - 1].isLetterOrDigit()) start--
        while (end < text.length && text[end].isLetterOrDigit()) end++
    }
    val token = tokens.firstOrNull { it.end > start && it.start < end } ?: return startMs
    val millis = token.startMs ?: return startMs
    // The token's start is used only if it lies within the segment and the token ends after it and
    // no later than endMs; otherwise the segment start is returned.
    return millis.takeIf {
        it in startMs..endMs &&
            (token.endMs?.let { end -> end > millis && end <= endMs } ?: false)
    } ?: startMs
}

fun desktopTranscriptTime(millis: Long, srt: Boolean = false): String {
    val seconds = millis.coerceAtLeast(0) / 1000
    // For example, 3723456 ms gives 01:02:03, followed by ",456" when srt is set.
    val clock = String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    return if (srt) clock + String.format(Locale.ROOT, ",%03d", millis.coerceAtLeast(0) % 1000) else clock
}
