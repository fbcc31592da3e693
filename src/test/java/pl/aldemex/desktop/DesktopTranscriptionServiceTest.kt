/*
 * Runs DesktopTranscriptionService end to end on two-channel WAV recordings, with one local and
 * one remote channel, built from espeak-ng speech converted by sox. The recognition helper is
 * named by the bitcaller.transcription.helper system property, which is set before all tests
 * unless already given. Each test writes model files the manager accepts by checksum, enqueues a
 * recording id and waits for the job to leave the queued, waiting and running states. It then
 * reads versions, transcripts and search results. The second test also covers the entitlement
 * gate, a missing helper and cancellation.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pl.aldemex.sip.product.ProductAccountSettings

class DesktopTranscriptionServiceTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `english call recording becomes a stored transcript version`() {
        val recordings = DesktopRecordings(dir.resolve("recordings"))
        // Local speech starts 0.3 s in and remote speech 2.0 s in, so the channels differ in
        // timing as well as in words.
        val id = record(speech("hello world", 0.3), speech("the weather is nice", 2.0))
        val granted = mutableSetOf(id)
        val models = readyModels()
        service(recordings, models, granted).use { service ->
            assertTrue(service.enqueue(id, "en"))
            assertEquals(DesktopTranscriptionJobState.COMPLETED, finished(service, id).state)

            val versions = requireNotNull(service.versions(id))
            assertEquals(1, versions.versions.size)
            val transcript = versions.primary.transcript
            assertEquals("en", transcript.language)
            assertEquals(models.modelIdentity, transcript.modelIdentity)
            val local = transcript.segments.filter { it.speaker == DesktopTranscriptSpeaker.LOCAL }
            val remote = transcript.segments.filter { it.speaker == DesktopTranscriptSpeaker.REMOTE }
            assertTrue(local.any { "world" in it.text }, "local channel")
            assertTrue(remote.any { "weather" in it.text }, "remote channel")
            // Remote speech begins at 2,000 ms; the bound leaves 500 ms of slack.
            assertTrue(remote.first().startMs >= 1_500, "remote speech starts after two seconds")
            // Token ends are character offsets within the segment text, and token times fall
            // inside the segment.
            local.first().tokens.forEach { token ->
                assertTrue(token.end <= local.first().text.length)
                assertTrue(token.startMs!! in local.first().startMs..local.first().endMs)
            }
            // The upper-case query still finds the recording, so search ignores case; it returns
            // recording ids.
            assertEquals(setOf(id), service.search("WORLD"))
        }
    }

    @Test
    fun `a job refused by the recording entitlement, cancelled or failing in the helper stores nothing`() {
        val recordings = DesktopRecordings(dir.resolve("recordings"))
        // The remote channel is empty, and record() fills it with zeros.
        val id = record(speech("hello world", 0.3), ShortArray(0))
        // Empty at first. The lambda built in service() reads this set on each check, so adding
        // the id later grants it.
        val granted = mutableSetOf<String>()
        // The program's own gate: an operator account whose recording grant does not verify.
        val account = DesktopAccount(
            login = "4812345",
            productSettings = ProductAccountSettings(recordingSignature = "Zm9yZ2Vk", recordingValidUntil = "2999-01-01", recordingPolicy = "all"),
        )
        // enqueue returns false when the entitlement lambda refuses, and no job is created.
        DesktopTranscriptionService(
            recordings,
            { DesktopTranscriptionOptions(enabled = true, onlyOnAc = false) },
            { DesktopRecordings.transcriptionAllowed(account) },
            modelManager = readyModels(),
        ).use { service -> assertFalse(service.enqueue(id, "en"), "no verified grant, no job") }
        granted += id
        // A helper path that does not exist makes the job fail with the helper error key and
        // stores no transcript.
        val missing = DesktopWhisperTranscriptionEngine(helper = dir.resolve("no-such-helper"))
        service(recordings, readyModels(), granted, missing).use { service ->
            assertTrue(service.enqueue(id, "en"))
            val job = finished(service, id)
            assertEquals(DesktopTranscriptionJobState.FAILED, job.state)
            assertEquals("desktop_transcription_error_helper", job.message)
            assertNull(service.transcript(id))
        }
        val engine = DesktopWhisperTranscriptionEngine()
        service(recordings, readyModels(), granted, engine).use { service ->
            assertTrue(service.enqueue(id, "en"))
            // The cancel waits until the helper is running, so the job is cancelled mid-run rather
            // than from the queue.
            waitFor { engine.isRunning() }
            service.cancel(id)
            assertEquals(DesktopTranscriptionJobState.CANCELLED, finished(service, id).state)
            waitFor { !engine.isRunning() }
            assertNull(service.transcript(id))
            // Queued again at once, while the cancelled run is still ending: the new job runs.
            assertTrue(service.enqueue(id, "en"))
            waitFor { engine.isRunning() }
            // Cancelled and queued again with no wait in between; the new job is expected to
            // complete.
            service.cancel(id)
            assertTrue(service.enqueue(id, "en"))
            assertEquals(DesktopTranscriptionJobState.COMPLETED, finished(service, id).state)
        }
    }

    private fun service(
        recordings: DesktopRecordings,
        models: DesktopTranscriptionModelManager,
        granted: Set<String>,
        engine: DesktopWhisperTranscriptionEngine = DesktopWhisperTranscriptionEngine(),
    ) = DesktopTranscriptionService(
        recordings,
        { DesktopTranscriptionOptions(enabled = true, onlyOnAc = false, language = "en") },
        { it in granted },
        modelManager = models,
        engine = engine,
    )

    /**
     * single fails if the snapshot has no job for the id, or more than one. So the job must be
     * listed as soon as enqueue returns true.
     */
    private fun finished(service: DesktopTranscriptionService, id: String): DesktopTranscriptionJob {
        waitFor { service.snapshot().jobs.single { it.id == id }.state !in LIVE }
        return service.snapshot().jobs.single { it.id == id }
    }

    private fun waitFor(condition: () -> Boolean) {
        // A 120-second deadline, polled every 50 ms.
        val deadline = System.nanoTime() + 120_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Two small model files the manager verifies by their SHA-256 before it reports READY. */
    private fun readyModels(): DesktopTranscriptionModelManager {
        // Each call rewrites the same two files in the models folder, so several managers in one
        // test share them. Nothing in these tests serves the URLs.
        val root = Files.createDirectories(dir.resolve("models"))
        val artifacts = listOf("model.bin", "vad.bin").map { name ->
            val bytes = "$name contents".toByteArray()
            Files.write(root.resolve(name), bytes)
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            DesktopTranscriptionArtifact(name, "https://localhost/$name", bytes.size.toLong(), sha)
        }
        return DesktopTranscriptionModelManager(root, artifacts)
    }

    /** Writes a recording the way the program does: 16 kHz stereo through its own WAV writer. */
    private fun record(local: ShortArray, remote: ShortArray): String {
        val root = Files.createDirectories(dir.resolve("recordings"))
        val id = "${System.currentTimeMillis()}-${UUID.randomUUID()}.wav"
        val frames = maxOf(local.size, remote.size)
        // Interleaves frames: even indices take local samples, odd ones take remote samples, and
        // the shorter side is padded with zeros. Example: three local samples and none remote give
        // six samples, with zeros at indices 1, 3 and 5.
        val samples = ShortArray(frames * 2) { index ->
            (if (index % 2 == 0) local else remote).getOrElse(index / 2) { 0 }
        }
        DesktopWavWriter(FileChannel.open(root.resolve(id), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)).use {
            it.append(samples, samples.size)
        }
        return id
    }

    /** English speech from espeak-ng, at 16 kHz mono, after [leadSeconds] of silence. */
    private fun speech(text: String, leadSeconds: Double): ShortArray {
        val wav = dir.resolve("espeak.wav")
        val raw = dir.resolve("speech.raw")
        // -s 140 sets the speaking rate, and -w writes a WAV file instead of playing the speech.
        run("espeak-ng", "-v", "en-us", "-s", "140", "-w", wav.toString(), text)
        // Converts to raw 16 kHz mono signed 16-bit little-endian samples, without dither (-D).
        run("sox", "-D", wav.toString(), "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", raw.toString())
        // Little-endian, to match the sox output.
        val bytes = ByteBuffer.wrap(Files.readAllBytes(raw)).order(ByteOrder.LITTLE_ENDIAN)
        // Converts seconds to samples at 16 kHz: 0.3 s gives 4,800.
        val lead = (leadSeconds * 16_000).toInt()
        // Leading silence, then the speech, then 8,000 zero samples (half a second). bytes.short
        // reads the speech in order once the lead is past.
        return ShortArray(lead + bytes.remaining() / 2 + 8_000) { index ->
            if (index >= lead && bytes.remaining() >= 2) bytes.short else 0
        }
    }

    private fun run(vararg command: String) {
        // Output is discarded; a nonzero exit fails with the program's name.
        val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        check(process.waitFor() == 0) { command.first() }
    }

    companion object {
        private val LIVE = setOf(
            DesktopTranscriptionJobState.QUEUED,
            DesktopTranscriptionJobState.WAITING,
            DesktopTranscriptionJobState.RUNNING,
        )

        @JvmStatic
        @BeforeAll
        fun helper() {
            // Set only when absent, so a value given on the command line wins. The relative path
            // resolves against the working directory.
            val key = "bitcaller.transcription.helper"
            if (System.getProperty(key) == null) {
                System.setProperty(key, Path.of("stubs/recogniser/bitcaller-recogniser").toAbsolutePath().toString())
            }
        }
    }
}
