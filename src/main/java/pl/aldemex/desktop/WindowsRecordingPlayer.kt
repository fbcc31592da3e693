/*
 * Plays a recording file through a Windows sound output on one background thread and reports
 * through `finished` whether playback ran to the end. Each request first calls stop, which bumps
 * `generation`, and the worker keeps the resulting token. The worker decodes the file to 16-bit
 * signed little-endian PCM, skips to the start offset, opens the output and publishes it under the
 * lock before copying audio. At every stage it checks that its token is still current, so stop,
 * close or a newer request ends it quietly. `positionMillis` derives the clock from the published
 * start time, offset and speed.
 */
package pl.aldemex.desktop

import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.io.path.inputStream

internal class WindowsRecordingPlayer(
    private val finished: (String, Boolean) -> Unit,
    private val backend: WindowsSoundBackend = WindowsJavaSound(communicationsOutput = true),
    private val nanoTime: () -> Long = System::nanoTime,
) : DesktopPlayback {
    /**
     * One daemon thread, so queued requests run one at a time in submission order and never keep
     * the JVM alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "bitcaller-windows-recording").apply { isDaemon = true } }
    private var output: WindowsSoundOutput? = null
    // Bumped on every stop so a running worker can tell it has been superseded.
    private var generation = 0L
    private var closed = false
    /**
     * Zero means nothing is playing; these are volatile because `positionMillis` reads them
     * without the lock.
     */
    @Volatile private var startedAtNanos = 0L
    @Volatile private var offsetMillis = 0L
    @Volatile private var durationMillis = 0L
    @Volatile private var playbackSpeed = 1f

    /**
     * With offset 2000 ms, 4000 ms elapsed and speed 0.75, this gives 2000 + 3000 = 5000 ms,
     * capped at the duration.
     */
    override val positionMillis: Long get() {
        val started = startedAtNanos
        if (started == 0L) return 0
        val speed = playbackSpeed
        return (offsetMillis + (TimeUnit.NANOSECONDS.toMillis((nanoTime() - started).coerceAtLeast(0)) * speed).toLong())
            .coerceAtMost(durationMillis)
    }

    override fun play(id: String, path: Path, output: String) =
        playFrom(id, path, output, 0)

    override fun playFrom(id: String, path: Path, output: String, positionMillis: Long) =
        playFrom(id, path, output, positionMillis, 1f)

    @Synchronized
    override fun playFrom(id: String, path: Path, output: String, positionMillis: Long, speed: Float) {
        // Only 1 or 0.75 is accepted, otherwise this throws on the caller's thread.
        require(speed == 1f || speed == 0.75f)
        if (closed) return
        stop()
        // The token is read after stop, so any earlier worker now holds a stale token.
        val token = generation
        worker.execute {
            var line: WindowsSoundOutput? = null
            var complete = false
            try {
                if (!current(token)) return@execute
                path.inputStream(LinkOption.NOFOLLOW_LINKS).use { input ->
                    AudioSystem.getAudioInputStream(input.buffered()).use { original ->
                        require(original.format.channels in 1..2 && original.format.sampleRate in 8_000f..192_000f)
                        val format = AudioFormat(original.format.sampleRate, 16, original.format.channels, true, false)
                        val offset: Long
                        val duration: Long
                        AudioSystem.getAudioInputStream(format, original).use { decoded ->
                            duration = if (decoded.frameLength >= 0) ((decoded.frameLength * 1_000) / original.format.sampleRate).toLong() else Long.MAX_VALUE
                            offset = positionMillis.coerceIn(0, duration)
                            // For example, 1500 ms of 44.1 kHz stereo skips 66150 frames times 4
                            // bytes, which is 264600 bytes.
                            decoded.skipNBytes((offset * original.format.sampleRate / 1_000).toLong() * format.frameSize)
                            if (!current(token)) return@use
                            line = backend.output(output, format)
                            // This re-checks under the lock because stop may run while the output
                            // opens; a stale line is never published and is closed in finally.
                            synchronized(this) {
                                if (!current(token)) return@use
                                this.output = line
                                offsetMillis = offset
                                durationMillis = duration
                                playbackSpeed = speed
                                startedAtNanos = nanoTime()
                            }
                            // The token check lets the copy stop once this request is superseded.
                            complete = RecordingPcm.copy(decoded, format.sampleRate.toInt(), format.channels, speed, { current(token) }) { bytes, writable ->
                                line!!.write(bytes, writable)
                            }
                            if (complete && current(token)) line!!.drain()
                        }
                    }
                }
            } catch (_: Exception) {
                complete = false
            } finally {
                runCatching { line?.close() }
                synchronized(this) {
                    // A newer request may already have published its own output, so the shared
                    // fields are cleared only if they still hold this line.
                    if (this.output === line) {
                        this.output = null
                        startedAtNanos = 0
                    }
                    // Stopped or superseded requests never report completion.
                    if (current(token)) finished(id, complete)
                }
            }
        }
    }

    @Synchronized
    private fun current(token: Long) = !closed && generation == token

    @Synchronized
    override fun stop() {
        generation += 1
        runCatching { output?.close() }
        output = null
        startedAtNanos = 0
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        stop()
        // Queued tasks may still run, but they exit at their first token check because `closed` is
        // set.
        worker.shutdown()
    }
}
