/*
 * Checks DesktopTranscriptionJson.parse on single helper output lines, and
 * decodeDesktopTranscriptToken's mapping from UTF-8 byte ranges to character offsets in the
 * segment text.
 */
package pl.aldemex.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DesktopTranscriptionHelperLineTest {
    @Test
    fun `helper lines decode to character offsets in the trimmed Polish text`() {
        val segment = DesktopTranscriptionJson.parse("""{"type":"segment","startMs":1000,"endMs":"2000","text":" za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105","x":null}""")
        assertEquals(mapOf("type" to "segment", "startMs" to "1000", "endMs" to "2000", "text" to " zażółć gęślą"), segment)
        val raw = segment.getValue("text")
        // "gęślą" starts after " zażółć " (12 UTF-8 bytes) and takes 8 bytes.
        val token = DesktopTranscriptionJson.parse("""{"type":"token","byteStart":"12","byteEnd":"20","probabilityPpm":"650000","startMs":"1500","endMs":"2500"}""")
        // Against the trimmed text "zażółć gęślą", bytes 12 to 20 become characters 7 to 12 and
        // 650,000 ppm becomes 0.65. The expected token carries no times.
        assertEquals(DesktopTranscriptToken(7, 12, 0.65f), decodeDesktopTranscriptToken(raw, token, 1_000, 2_000))
        // A byte range inside "ż" snaps to that whole character; a token of the leading space is dropped.
        val inside = mapOf("byteStart" to "4", "byteEnd" to "5", "probabilityPpm" to "1")
        assertEquals(2, decodeDesktopTranscriptToken(raw, inside, 1_000, 2_000)!!.start)
        assertNull(decodeDesktopTranscriptToken(raw, mapOf("byteStart" to "0", "byteEnd" to "1", "probabilityPpm" to "1"), 0, 1))
        // Input holding an array is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { DesktopTranscriptionJson.parse("""{"segments":[1]}""") }
    }
}
