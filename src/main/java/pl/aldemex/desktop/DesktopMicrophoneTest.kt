/*
 * Measures the live level of a chosen microphone by running `parec` as a child process on a single
 * worker thread. Each run resolves the input device and starts the process under the monitor. It
 * then reads fixed chunks and passes each chunk's `rms` value to `level`. Failures are reported
 * through `failed` with a string code, but only while still running. `start` is ignored while a
 * run is active or after `close`. `close` ends a run by destroying the process, which ends the
 * blocking read.
 */
package pl.aldemex.desktop

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt

internal class DesktopMicrophoneTest(
    private val level: (Float) -> Unit,
    private val failed: (String) -> Unit,
) : MicrophoneTestPlatform {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "bitcaller-microphone-test").apply { isDaemon = true } }
    private var process: Process? = null
    private var running = false
    private var closed = false

    @Synchronized override fun start(selected: String) {
        if (closed || running) return
        running = true
        worker.execute {
            // 1,600 bytes hold 800 mono s16 samples, which is 50 ms at 16 kHz.
            val buffer = ByteArray(1_600)
            var owned: Process? = null
            try {
                val devices = DesktopAudio.devices() ?: error("devices")
                val input = DesktopAudio.resolveInput(devices.first, selected)
                if (input == null) {
                    if (isRunning) failed("desktop_microphone_missing")
                    return@execute
                }
                // The flags are checked again under the lock, so a `close` during device lookup
                // cannot leave a process behind.
                synchronized(this) {
                    if (!running || closed) return@execute
                    owned = ProcessBuilder("/usr/bin/parec",
                        "--raw", "--format=s16le", "--rate=16000", "--channels=1",
                        "--latency-msec=50", "--client-name=bitCaller-audio-test",
                        "--stream-name=Microphone test", "--device=$input")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                    process = owned
                }
                owned!!.inputStream.use { stream ->
                    while (isRunning) {
                        val count = stream.readNBytes(buffer, 0, buffer.size)
                        // `readNBytes` returns 0 only at end of stream. A shorter final chunk is
                        // still measured.
                        if (count == 0) break
                        if (isRunning) level(rms(buffer, count))
                        buffer.fill(0)
                    }
                }
                // If the stream ends while no close was requested, it is reported as unavailable.
                if (isRunning) failed("desktop_microphone_unavailable")
            } catch (e: Exception) {
                if (isRunning) failed("desktop_microphone_unavailable")
            } finally {
                buffer.fill(0)
                val child = owned
                child?.destroy()
                // The process gets one second to exit before it is killed.
                if (child != null && !child.waitFor(1, TimeUnit.SECONDS)) child.destroyForcibly()
                synchronized(this) {
                    // `process` is cleared only if it still refers to this run's child.
                    if (process === child) process = null
                    running = false
                }
                // The level is reset to 0 after every run, whether it ended normally or with an
                // error.
                level(0f)
            }
        }
    }

    private val isRunning: Boolean @Synchronized get() = running && !closed

    @Synchronized override fun close() {
        closed = true
        running = false
        process?.destroy()
        worker.shutdown()
    }

    companion object {
        /** Maps the RMS of 16-bit little-endian samples from -80..0 dBFS onto 0..1. */
        internal fun rms(bytes: ByteArray, count: Int = bytes.size): Float {
            var energy = 0.0
            // An odd trailing byte is ignored. A `count` larger than the buffer is clamped.
            val samples = count.coerceAtMost(bytes.size) / 2
            if (samples == 0) return 0f
            repeat(samples) {
                // The low byte is masked and the high byte is shifted. `toShort` then restores the
                // sign of the sample.
                val value = ((bytes[it * 2].toInt() and 0xff) or (bytes[it * 2 + 1].toInt() shl 8))
                    .toShort().toDouble()
                energy += value * value
            }
            val fraction = sqrt(energy / samples) / 32768.0
            // At 0.0001 (-80 dBFS) or below, the result is 0. For example, a fraction of 0.01
            // gives -40 dB, so (−40+80)/80 = 0.5.
            return if (fraction <= 0.0001) 0f else
                ((20 * log10(fraction) + 80) / 80).toFloat().coerceIn(0f, 1f)
        }
    }
}
