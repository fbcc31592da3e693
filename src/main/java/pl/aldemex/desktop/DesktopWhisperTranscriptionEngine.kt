package pl.aldemex.desktop

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs the recogniser helper once per channel of a recording: the stereo WAV is split into a local
 * (left) and a remote (right) mono 16 kHz WAV in the work directory, and each is passed as
 * `--model <model> --vad-model <vad> --language <code|auto> --input <wav>`. The helper prints one flat
 * JSON object per line on stdout:
 * `{"type":"progress","percent":"0..100"}`, `{"type":"language","language":"en"}` (when detected),
 * `{"type":"segment","startMs":..,"endMs":..,"text":" raw text"}` and, after its segment,
 * `{"type":"token","byteStart":..,"byteEnd":..,"probabilityPpm":..[,"startMs":..,"endMs":..]}`
 * with UTF-8 offsets into the raw segment text. Exit status 0 means the channel is complete.
 */
class DesktopWhisperTranscriptionEngine(
    private val platform: DesktopTranscriptionPlatform = DesktopTranscriptionSystemPlatform(),
    private val helper: Path = defaultHelper(),
) : DesktopTranscriptionEngine {
    @Volatile
    private var process: Process? = null

    override fun transcribe(
        input: Path,
        model: Path,
        vadModel: Path,
        workDirectory: Path,
        language: String,
        cancelled: () -> Boolean,
        progress: (Float) -> Unit
    ): DesktopTranscript {
        canonicalDuration(input)
        DesktopTranscriptionFiles.prepareDirectory(workDirectory)
        val channels = split(input, workDirectory, cancelled)
        var detected: String? = null
        val results = channels.mapIndexed { index, channel ->
            val arguments = listOf(
                "--model", model.toString(), "--vad-model", vadModel.toString(),
                "--language", language, "--input", channel.toString(),
            )
            recognise(arguments, cancelled) { value -> progress((index + value) / channels.size) }
                .also { (_, reported) -> if (detected == null) detected = reported }
                .first
        }
        progress(1f)
        val resultLanguage = if (language == "auto") detected ?: "auto" else language
        return DesktopTranscript.merge(resultLanguage, results[0], results[1]).copy(requestedLanguage = language)
    }

    override fun isRunning(): Boolean = process?.isAlive == true

    private fun recognise(
        arguments: List<String>,
        cancelled: () -> Boolean,
        progress: (Float) -> Unit,
    ): Pair<List<DesktopTranscriptSegment>, String?> {
        if (cancelled()) throw DesktopTranscriptionCancelled()
        val child = try {
            ProcessBuilder(platform.helperCommand(helper, arguments))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (_: IOException) {
            throw DesktopTranscriptionException("desktop_transcription_error_helper")
        }
        process = child
        child.outputStream.close()
        // A reader thread hands lines over, so the loop below can poll for cancellation while the
        // helper is silent.
        val lines = LinkedBlockingQueue<String>()
        Thread({
            runCatching { child.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { lines.put(it) } }
            lines.put(END)
        }, "bitcaller-transcription-helper").apply { isDaemon = true }.start()
        try {
            val segments = mutableListOf<DesktopTranscriptSegment>()
            var detected: String? = null
            var raw = ""
            while (true) {
                if (cancelled()) throw DesktopTranscriptionCancelled()
                val line = lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (line === END) break
                if (line.isBlank()) continue
                val fields = DesktopTranscriptionJson.parse(line)
                when (fields["type"]) {
                    "progress" -> progress((checkNotNull(fields["percent"]).toFloat() / 100f).coerceIn(0f, 1f))
                    "language" -> detected = fields["language"]?.takeIf { it.matches(Regex("[a-z]{2,3}")) }
                    "segment" -> {
                        raw = checkNotNull(fields["text"])
                        val start = checkNotNull(fields["startMs"]).toLong()
                        val end = checkNotNull(fields["endMs"]).toLong()
                        require(start >= 0 && end >= start)
                        segments += DesktopTranscriptSegment(start, end, DesktopTranscriptSpeaker.LOCAL, raw.trim())
                    }
                    "token" -> {
                        val segment = segments.removeAt(segments.lastIndex)
                        val token = decodeDesktopTranscriptToken(raw, fields, segment.startMs, segment.endMs)
                        segments += if (token == null) segment else segment.copy(tokens = segment.tokens + token)
                    }
                }
            }
            while (!child.waitFor(100, TimeUnit.MILLISECONDS)) {
                if (cancelled()) throw DesktopTranscriptionCancelled()
            }
            check(child.exitValue() == 0)
            return segments.filter { it.text.isNotEmpty() } to detected
        } catch (error: DesktopTranscriptionCancelled) {
            throw error
        } catch (_: Exception) {
            throw DesktopTranscriptionException("desktop_transcription_error_helper")
        } finally {
            if (child.isAlive) {
                child.descendants().forEach { it.destroyForcibly() }
                child.destroyForcibly()
            }
        }
    }

    private fun split(input: Path, workDirectory: Path, cancelled: () -> Boolean): List<Path> {
        val targets = listOf(workDirectory.resolve("local.wav"), workDirectory.resolve("remote.wav"))
        FileChannel.open(input, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { source ->
            val dataBytes = source.size() - 44
            val outputs = targets.map(DesktopTranscriptionFiles::createChannel)
            try {
                outputs.forEach { output -> writeAll(output, DesktopWavWriter.header(dataBytes / 2, channels = 1)) }
                source.position(44)
                val frames = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN)
                val channels = outputs.map { ByteBuffer.allocate(32 * 1024).order(ByteOrder.LITTLE_ENDIAN) }
                try {
                    var remaining = dataBytes
                    while (remaining > 0) {
                        if (cancelled()) throw DesktopTranscriptionCancelled()
                        frames.clear().limit(minOf(frames.capacity().toLong(), remaining).toInt())
                        while (frames.hasRemaining()) check(source.read(frames) > 0)
                        frames.flip()
                        remaining -= frames.remaining()
                        channels.forEach { it.clear() }
                        // Interleaved s16le frames: the left sample is the local side, the right
                        // one the remote side.
                        while (frames.hasRemaining()) {
                            channels[0].putShort(frames.short)
                            channels[1].putShort(frames.short)
                        }
                        channels.zip(outputs).forEach { (buffer, output) -> writeAll(output, buffer.flip()) }
                    }
                    outputs.forEach { it.force(true) }
                } finally {
                    // The samples are wiped from the heap once written.
                    frames.array().fill(0)
                    channels.forEach { it.array().fill(0) }
                }
            } finally {
                outputs.forEach { runCatching { it.close() } }
            }
        }
        return targets
    }

    private fun writeAll(channel: FileChannel, buffer: ByteBuffer) {
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    companion object {
        private const val END = "\u0000end"

        /** The helper set by `-Dbitcaller.transcription.helper`, or `bitcaller-recogniser` on the PATH. */
        fun defaultHelper(): Path = Path.of(System.getProperty("bitcaller.transcription.helper", "bitcaller-recogniser"))

        /**
         * Length in milliseconds of a recording in the writer's own format (16 kHz stereo s16le, a
         * 44-byte header matching its data length); any other file is refused.
         */
        fun canonicalDuration(input: Path): Long =
            FileChannel.open(input, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                val size = channel.size()
                check(size in 44L..DesktopWavWriter.MAX_BYTES && (size - 44) % 4 == 0L)
                val header = ByteBuffer.allocate(44)
                while (header.hasRemaining()) check(channel.read(header) > 0)
                check(header.array().contentEquals(DesktopWavWriter.header(size - 44).array()))
                (size - 44) * 1_000 / 64_000
            }
    }
}
