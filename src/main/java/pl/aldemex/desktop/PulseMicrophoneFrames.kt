/*
 * Captures raw audio from one microphone source by running parec as a child process, asking for
 * signed 16-bit little-endian samples at 48 kHz in the source's own channel map with no remixing.
 * A daemon thread reads its output in fixed blocks and feeds each full block to a MicrophoneMeter,
 * while poll hands out whatever the meter has ready. The volatile ended flag links the two sides:
 * once the reader stops, poll fails. close stops the process and then waits briefly for the
 * reader.
 */
package pl.aldemex.desktop

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class PulseMicrophoneFrames(source: MicrophoneSource) : MicrophoneFrames {
    private val meter = MicrophoneMeter(source.channels.size)
    private val process =
        ProcessBuilder(
            "/usr/bin/parec",
            "--raw",
            "--format=s16le",
            "--rate=48000",
            "--channels=${source.channels.size}",
            "--channel-map=${source.channels.joinToString(",")}",
            "--no-remix",
            "--no-remap",
            "--volume=65536",
            "--latency-msec=20",
            "--process-time-msec=10",
            "--device=${source.id}",
            "--client-name=bitCaller-microphone-level",
            "--stream-name=Microphone level",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    @Volatile
    private var ended = false
    private val reader =
        thread(name = "bitcaller-microphone-meter", isDaemon = true) {
            // Holds 480 frames, which is 10 ms at 48000 Hz; each frame is two bytes per channel,
            // so a stereo source reads 1920 bytes at a time.
            val frame = ByteArray(480 * source.channels.size * Short.SIZE_BYTES)
            try {
                process.inputStream.use { input ->
                    while (true) {
                        val count = input.readNBytes(frame, 0, frame.size)
                        // readNBytes returns fewer bytes only at end of stream, so a partial last
                        // block is dropped and never reaches the meter.
                        if (count != frame.size) break
                        meter.add(frame, count)
                        frame.fill(0)
                    }
                }
            } catch (e: Exception) {
                // The stream failed or the process was stopped; the reader just ends.
            } finally {
                frame.fill(0)
                ended = true
            }
        }

    override fun poll(): MicrophoneFrame? {
        // Throws IllegalStateException once the reader thread has finished.
        check(!ended)
        return meter.poll()
    }

    override fun close() {
        process.destroy()
        // The process gets one second to exit after destroy before it is killed forcibly.
        if (!process.waitFor(1, TimeUnit.SECONDS)) {
            process.destroyForcibly()
        }
        reader.join(1_000)
    }
}
