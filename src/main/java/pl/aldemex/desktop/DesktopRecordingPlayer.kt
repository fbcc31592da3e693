/*
 * Plays a recording by decoding it to 16-bit little-endian PCM on one background thread and piping
 * that into an external player process, then reports through the finished callback whether
 * playback ran to the end. Each playFrom first runs stop, which bumps a generation counter, and
 * the queued task keeps that value as its token. Once a later stop or close moves the counter, the
 * task gives up without reporting. The running process and its start time are shared under the
 * instance lock, while positionMillis reads the volatile timing fields without locking.
 */
package pl.aldemex.desktop

import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

class DesktopRecordingPlayer(
    private val finished: (id: String, completed: Boolean) -> Unit,
    private val launch: (List<String>) -> Process = { command ->
        ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    },
) : DesktopPlayback {

    // One daemon thread runs tasks in order, so a new playback starts only after the previous task
    // returns.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bitcaller-recording-player").apply { isDaemon = true }
    }
    private var process: Process? = null
    // Bumped by every stop, so a task whose captured token differs no longer owns playback.
    private var generation = 0L
    private var closed = false

    @Volatile
    private var startedAtNanos = 0L

    @Volatile
    private var offsetMillis = 0L

    @Volatile
    private var durationMillis = 0L

    @Volatile
    private var playbackSpeed = 1f

    override val positionMillis: Long
        get() {
            val started = startedAtNanos
            // A zero start time means nothing is playing.
            return if (started == 0L) {
                0L
            } else {
                (
                    offsetMillis + (
                        TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - started).coerceAtLeast(0)) *
                            playbackSpeed
                        ).toLong()
                    ).coerceAtMost(durationMillis)
            }
        }

    override fun play(id: String, path: Path, output: String) {
        playFrom(id, path, output, 0)
    }

    override fun playFrom(id: String, path: Path, output: String, positionMillis: Long) {
        playFrom(id, path, output, positionMillis, 1f)
    }

    @Synchronized
    override fun playFrom(id: String, path: Path, output: String, positionMillis: Long, speed: Float) {
        // Any speed other than 1 or 0.75 throws before any state changes.
        require(speed == 1f || speed == 0.75f)
        if (closed) return
        stop()
        val token = generation
        worker.execute {
            var child: Process? = null
            var completed = false
            // Clears shared state only if it still holds this task's process, and reports only
            // while this task is current and the player is open.
            fun finish() {
                synchronized(this@DesktopRecordingPlayer) {
                    if (process === child) {
                        process = null
                        startedAtNanos = 0
                    }
                    if (!closed && token == generation) finished(id, completed)
                }
            }
            try {
                Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { file ->
                    AudioSystem.getAudioInputStream(BufferedInputStream(file)).use { source ->
                        val input = source.format
                        // An unsupported channel count or sample rate throws here, which the catch
                        // turns into an uncompleted finish.
                        require(input.channels in 1..2 && input.sampleRate in 8000f..192000f)
                        val target = AudioFormat(
                            input.sampleRate,
                            16,
                            input.channels,
                            true,
                            false
                        )
                        AudioSystem.getAudioInputStream(target, source).use { decoded ->
                            val duration = if (decoded.frameLength < 0) Long.MAX_VALUE
                            else (decoded.frameLength * 1_000L / input.sampleRate).toLong()
                            val clamped = positionMillis.coerceIn(0, duration)
                            // Skips whole frames up to the start point. For example, 1500 ms at
                            // 8000 Hz is 12000 frames, and at 4 bytes per stereo frame that is
                            // 48000 bytes.
                            decoded.skipNBytes((clamped * input.sampleRate / 1_000L).toLong() * target.frameSize)
                            // Because stop takes the same lock, it either happens before this
                            // block, so the token check fails, or after it, and then it sees and
                            // destroys the new process.
                            synchronized(this@DesktopRecordingPlayer) {
                                if (!current(token)) {
                                    finish()
                                    return@execute
                                }
                                val command = mutableListOf(
                                    "/usr/bin/paplay",
                                    "--client-name=bitCaller-player",
                                    "--stream-name=Recording playback",
                                    "--raw",
                                    "--format=s16le",
                                    "--rate=${target.sampleRate.toInt()}",
                                    "--channels=${target.channels}",
                                )
                                // A blank or "default" output leaves the player on its default
                                // device.
                                if (output.isNotBlank() && output != "default") {
                                    command += "--device=$output"
                                }
                                val launched = launch(command)
                                child = launched
                                process = launched
                                durationMillis = duration
                                offsetMillis = clamped
                                playbackSpeed = speed
                                // Set last, because a non-zero start time is what makes
                                // positionMillis report progress.
                                startedAtNanos = System.nanoTime()
                            }
                            val started = checkNotNull(child)
                            // The copy stops once the token goes stale, and its result becomes
                            // completed. Closing the process input afterwards ends the stream.
                            started.outputStream.use { sink ->
                                completed = RecordingPcm.copy(
                                    decoded,
                                    target.sampleRate.toInt(),
                                    target.channels,
                                    speed,
                                    { current(token) },
                                    { bytes, count -> sink.write(bytes, 0, count) }
                                )
                            }
                        }
                    }
                }
                val started = checkNotNull(child)
                // Completion also needs the process to exit within five seconds with code zero.
                completed = completed &&
                    started.waitFor(5, TimeUnit.SECONDS) &&
                    started.exitValue() == 0
            } catch (_: Exception) {
                completed = false
                child?.destroyForcibly()
                finish()
                return@execute
            } catch (error: Throwable) {
                child?.destroyForcibly()
                finish()
                throw error
            }
            // The child is torn down on every path before finish runs.
            child?.destroyForcibly()
            finish()
        }
    }

    @Synchronized
    private fun current(token: Long) = !closed && generation == token

    @Synchronized
    override fun stop() {
        // Incrementing first makes a running task stale, so it stops copying and will not report.
        generation++
        process?.destroy()
        process = null
        startedAtNanos = 0
        offsetMillis = 0
    }

    @Synchronized
    override fun close() {
        // Later playFrom calls return at once, and callbacks stay silent after this.
        closed = true
        stop()
        worker.shutdown()
    }
}
