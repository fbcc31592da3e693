/*
 * Declares a pluggable engine that transcribes an input file, polling a cancel callback and
 * reporting progress as a Float. It also turns one token record into a positioned, timed token.
 * The decoder maps UTF-8 byte offsets onto character offsets of the segment text, then shifts them
 * into the trimmed text. Token times are kept only when they fit inside the segment.
 */
package pl.aldemex.desktop

import java.nio.file.Path

/**
 * Being a fun interface, it can be built from a lambda for transcribe alone, and isRunning then
 * keeps its default of false.
 */
fun interface DesktopTranscriptionEngine {
    fun transcribe(
        input: Path,
        model: Path,
        vadModel: Path,
        workDirectory: Path,
        language: String,
        cancelled: () -> Boolean,
        progress: (Float) -> Unit
    ): DesktopTranscript

    /** Whether the engine is still running. */
    fun isRunning(): Boolean = false
}

/** Decodes one token from its UTF-8 byte offsets into character offsets within the trimmed text. */
fun decodeDesktopTranscriptToken(
    rawText: String, fields: Map<String, String>, segmentStartMs: Long, segmentEndMs: Long
): DesktopTranscriptToken? {
    // Missing or unparsable fields throw IllegalStateException, while out-of-range values below
    // throw IllegalArgumentException.
    val startByte = checkNotNull(fields["byteStart"]?.toIntOrNull()) { "Missing token offset" }
    val endByte = checkNotNull(fields["byteEnd"]?.toIntOrNull()) { "Missing token end" }
    val probabilityPpm = checkNotNull(fields["probabilityPpm"]?.toIntOrNull()) { "Missing token probability" }
    require(startByte >= 0 && endByte > startByte && endByte <= rawText.toByteArray(Charsets.UTF_8).size)
    require(probabilityPpm in 0..1_000_000)

    var byteCursor = 0
    var charCursor = 0
    var start = -1
    var end = -1
    while (charCursor < rawText.length) {
        val codePoint = rawText.codePointAt(charCursor)
        val charCount = Character.charCount(codePoint)
        val byteCount = when {
            codePoint <= 0x7F -> 1
            codePoint <= 0x7FF -> 2
            codePoint <= 0xFFFF -> 3
            else -> 4
        }
        // Start is the first character whose bytes reach past startByte, and end closes once the
        // byte cursor reaches endByte; for " héllo" with bytes 1 to 4, this gives characters 1 to
        // 3.
        if (start < 0 && byteCursor + byteCount > startByte) start = charCursor
        charCursor += charCount
        byteCursor += byteCount
        if (byteCursor >= endByte) {
            end = charCursor
            break
        }
    }

    val visibleStart = rawText.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: rawText.length
    val visibleEnd = rawText.trim().length
    // In that example, visibleStart is 1, so the token becomes 0 to 2, which is "hé".
    start = (start - visibleStart).coerceIn(0, visibleEnd)
    end = (end - visibleStart).coerceIn(0, visibleEnd)

    val tokenStart = fields["startMs"]?.toLongOrNull()
    val tokenEnd = fields["endMs"]?.toLongOrNull()
    // startMs and endMs must be both absent or both present and parsable.
    require((fields["startMs"] == null) == (fields["endMs"] == null))
    require(!(fields["startMs"] != null && (tokenStart == null || tokenEnd == null)))
    val alignedTimes = tokenStart != null && tokenEnd != null &&
        tokenStart >= segmentStartMs && tokenEnd > tokenStart && tokenEnd <= segmentEndMs
    // The function returns null if clamping into the trimmed text leaves the token empty.
    return end.takeIf { it > start }?.let {
        DesktopTranscriptToken(
            start = start,
            end = end,
            probability = probabilityPpm / 1_000_000f,
            startMs = tokenStart.takeIf { alignedTimes },
            endMs = tokenEnd.takeIf { alignedTimes }
        )
    }
}
