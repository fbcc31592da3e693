/*
 * Exercises DesktopTranscriptStore's version list on one recording file, and the
 * DesktopTranscriptionService calls that edit, restore, search, export and delete those versions.
 * Each test makes a fresh WAV file under the temporary recordings folder. Every transcript comes
 * from the same two-segment template and differs only in model identity. The service is built with
 * an engine that throws, so nothing here runs recognition, and every version comes from
 * appendVersion.
 */
package pl.aldemex.desktop

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopTranscriptVersionsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Two distinct model identities of the same shape: 64 characters, a colon, then 64 more.
     */
    private val first = "a".repeat(64) + ":" + "b".repeat(64)
    private val second = "c".repeat(64) + ":" + "d".repeat(64)

    @Test
    fun `versions keep a primary, list other models and stop at five`() {
        val recording = recording()
        DesktopTranscriptStore.appendVersion(recording, transcript(first))
        val versions = DesktopTranscriptStore.appendVersion(recording, transcript(second))
        // Appending a second version leaves the first one primary.
        assertEquals(versions.versions[0].id, versions.primaryId)
        val metadata = requireNotNull(DesktopTranscriptStore.readMetadata(recording))
        // After two appends the metadata lists only the second identity. modelChanged is false for
        // that identity and true for one that was never stored.
        assertEquals(setOf(second), metadata.completedModelIdentities)
        assertFalse(metadata.modelChanged(second))
        assertTrue(metadata.modelChanged("e".repeat(64) + ":" + "f".repeat(64)))

        val switched = DesktopTranscriptStore.setPrimaryVersion(recording, versions.versions[1].id)
        // read returns the primary version, so after the switch it reports the second model.
        assertEquals(second, DesktopTranscriptStore.read(recording)!!.modelIdentity)
        // Deleting the primary passes the primary role to the version that remains, and deleting
        // that last version is refused.
        val left = DesktopTranscriptStore.deleteVersion(recording, switched.primaryId)
        assertEquals(listOf(versions.versions[0].id), left.versions.map { it.id })
        assertEquals(left.versions[0].id, left.primaryId)
        assertThrows(IllegalArgumentException::class.java) { DesktopTranscriptStore.deleteVersion(recording, left.primaryId) }

        // One version is left, so four more appends make five, and the sixth append fails with the
        // limit key.
        repeat(4) { DesktopTranscriptStore.appendVersion(recording, transcript(first)) }
        val full = assertThrows(DesktopTranscriptionException::class.java) { DesktopTranscriptStore.appendVersion(recording, transcript(first)) }
        assertEquals("desktop_transcription_versions_limit", full.safeMessage)
    }

    @Test
    fun `edits keep the automatic text and tokens, search and export read the primary`() {
        val recordings = DesktopRecordings(dir.resolve("recordings"))
        val recording = recording()
        val id = recording.fileName.toString()
        // The primaryId of the first append is also the id that editVersion and restoreVersion
        // take below.
        val version = DesktopTranscriptStore.appendVersion(recording, transcript(first)).primaryId
        service(recordings).use { service ->
            val edited = service.editVersion(id, version, listOf("hello there", "call me at 5 5 5")).primary
            assertTrue(edited.manuallyEdited)
            assertEquals("hello there", edited.transcript.segments[0].text)
            assertEquals(emptyList<DesktopTranscriptToken>(), edited.transcript.segments[0].tokens)
            assertEquals(1, edited.transcript.segments[1].tokens.size, "unchanged segment keeps its tokens")
            assertEquals("hello world", edited.original!!.segments[0].text)

            // The query spans both segments. The match joins their texts with a space and ends at
            // the second segment's 4,000 ms end.
            val match = service.searchMatches("there call").getValue(id)
            assertEquals("hello there call me at 5 5 5", match.text)
            assertEquals(4_000L, match.endMs)
            // Search reads the edited primary, so a word kept only in the original text finds
            // nothing.
            assertEquals(emptyMap<String, DesktopTranscriptSegment>(), service.searchMatches("world"))

            val restored = service.restoreVersion(id, version).primary
            assertFalse(restored.manuallyEdited)
            assertEquals(1, restored.transcript.segments[0].tokens.size)

            val txt = dir.resolve("call.txt")
            // Timestamps are whole seconds cut from startMs: 1,000 ms gives 00:00:01 and 2,500 ms
            // gives 00:00:02. LOCAL is labelled Ja and REMOTE Rozmówca, and the text is the
            // restored one.
            service.export(id, txt, DesktopTranscriptFormat.TXT, "Call 2024")
            assertEquals("Call 2024\n\n[00:00:01] Ja: hello world\n[00:00:02] Rozmówca: call me at 5 5 5\n", Files.readString(txt))
            val srt = dir.resolve("call.srt")
            // In SRT the title becomes cue 1, spanning 0 to 1 ms, and the segments follow as cues
            // 2 and 3 with millisecond times.
            service.export(id, srt, DesktopTranscriptFormat.SRT, "Call 2024")
            assertEquals(
                "1\n00:00:00,000 --> 00:00:00,001\nCall 2024\n\n" +
                    "2\n00:00:01,000 --> 00:00:02,500\nJa: hello world\n\n" +
                    "3\n00:00:02,500 --> 00:00:04,000\nRozmówca: call me at 5 5 5\n",
                Files.readString(srt),
            )
            // Exporting over an existing file fails instead of replacing it.
            val exists = assertThrows(DesktopTranscriptionException::class.java) { service.export(id, srt, DesktopTranscriptFormat.SRT) }
            assertEquals("desktop_transcription_error_exists", exists.safeMessage)
            service.deleteTranscript(id)
            assertNull(service.transcript(id))
        }
    }

    /**
     * The options enable transcription without the AC condition, and the second lambda allows
     * every recording. The engine throws if it is ever called.
     */
    private fun service(recordings: DesktopRecordings) = DesktopTranscriptionService(
        recordings,
        { DesktopTranscriptionOptions(enabled = true, onlyOnAc = false) },
        { true },
        modelManager = DesktopTranscriptionModelManager(dir.resolve("models")),
        engine = { _, _, _, _, _, _, _ -> error("not transcribing here") },
    )

    /**
     * Token offsets are characters in the segment text: 0 to 5 covers "hello" and 11 to 16 covers
     * "5 5 5". Only the first token has times.
     */
    private fun transcript(identity: String) = DesktopTranscript(
        "en",
        listOf(
            DesktopTranscriptSegment(1_000, 2_500, DesktopTranscriptSpeaker.LOCAL, "hello world", listOf(DesktopTranscriptToken(0, 5, 0.9f, 1_000, 1_400))),
            DesktopTranscriptSegment(2_500, 4_000, DesktopTranscriptSpeaker.REMOTE, "call me at 5 5 5", listOf(DesktopTranscriptToken(11, 16, 0.4f))),
        ),
        modelIdentity = identity,
    )

    /**
     * Creates a uniquely named WAV file of 64,000 zero samples. CREATE_NEW makes a name clash fail
     * instead of overwriting.
     */
    private fun recording(): Path {
        val root = Files.createDirectories(dir.resolve("recordings"))
        val path = root.resolve("${System.currentTimeMillis()}-${UUID.randomUUID()}.wav")
        DesktopWavWriter(FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)).use {
            it.append(ShortArray(64_000), 64_000)
        }
        return path
    }
}
