/*
 * Drives a periodic gain controller for a desktop microphone source. The `open` factories either
 * take a ready lease and frame supplier, or read a `MicrophoneSource` through a command runner,
 * require dB volume control and wrap it in a `MicrophoneGainLease`. Once started, a single worker
 * thread calls `tick` at a fixed delay. `tick` and `close` share `frames`, `stopped` and the
 * counters under the instance monitor. After `stop` no further tick does any work.
 */
package pl.aldemex.desktop

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Adjusts the microphone gain every 100 ms from the level of the captured frames.
 * Every tenth tick the lease is inspected. The controller stops once the lease no
 * longer owns the volume, and reports [failed] after any error.
 */
internal class DesktopMicrophoneLevel private constructor(
    private val lease: MicrophoneLevelLease,
    private val capture: () -> MicrophoneFrames,
    private val suspended: () -> Boolean,
    private val failed: () -> Unit,
) : AutoCloseable {
    /**
     * A single daemon thread keeps ticks sequential and does not keep the JVM alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "bitcaller-microphone-level").apply { isDaemon = true } }
    private val agc = MicrophoneAgc()
    private var frames: MicrophoneFrames? = null
    private var stopped = false
    private var ticks = 0
    private var emptyTicks = 0

    private fun start() {
        worker.scheduleWithFixedDelay(::tick, 100, 100, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    internal fun tick() {
        if (stopped) return
        try {
            // The check runs when `ticks` is 0, 10, 20 and so on, so the very first tick already
            // inspects the lease.
            if (ticks++ % 10 == 0 && !lease.inspect()) { stop(); return }
            // While paused or muted, capture is released and the AGC is reset, so the gain is
            // never adjusted from stale levels.
            if (suspended() || lease.sourceMuted || lease.initiallyZero) {
                frames?.close()
                frames = null
                agc.reset()
                emptyTicks = 0
                return
            }
            // Capture opens lazily, so the first active tick only opens it and polls nothing.
            if (frames == null) { frames = capture(); return }
            val packet = frames!!.poll()
            if (packet == null) {
                // More than 20 consecutive empty polls (about 2 s at 100 ms) throws
                // `IllegalStateException`, which the catch below turns into `failed`.
                check(++emptyTicks <= 20)
                return
            }
            emptyTicks = 0
            val delta = agc.adjustment(packet)
            if (delta != 0.0) lease.adjust(delta)
            if (!lease.ownsVolume) stop()
        } catch (e: Exception) {
            stop()
            // Wrapped so that an error while closing the lease still lets `failed` run.
            runCatching { lease.close() }
            failed()
        }
    }

    private fun stop() {
        stopped = true
        runCatching { frames?.close() }
        frames = null
        // `stopped` also blocks a tick that was already waiting on the monitor when the worker
        // shut down.
        worker.shutdown()
    }

    @Synchronized
    override fun close() {
        stop()
        lease.close()
    }

    companion object {
        internal fun open(
            lease: MicrophoneLevelLease,
            capture: () -> MicrophoneFrames,
            suspended: () -> Boolean,
            failed: () -> Unit,
            schedule: Boolean = true,
        ): DesktopMicrophoneLevel {
            val controller = DesktopMicrophoneLevel(lease, capture, suspended, failed)
            // With `schedule` false nothing runs until the caller invokes `tick` itself.
            if (schedule) controller.start()
            return controller
        }

        fun open(input: String, suspended: () -> Boolean, failed: () -> Unit): DesktopMicrophoneLevel {
            return open(input, ::pulseCommand, { PulseMicrophoneFrames(it) }, suspended, failed, schedule = true)
        }

        internal fun open(
            input: String,
            run: (List<String>) -> String,
            capture: (MicrophoneSource) -> MicrophoneFrames,
            suspended: () -> Boolean = { false },
            failed: () -> Unit = {},
            schedule: Boolean = false,
        ): DesktopMicrophoneLevel {
            val source = MicrophoneSource.read(input, run)
            // Fails before any lease exists, so nothing has to be closed.
            check(source.decibels) { "Microphone has no dB volume control" }
            val lease = MicrophoneGainLease(source, run)
            val controller = DesktopMicrophoneLevel(lease, { capture(source) }, suspended, failed)
            if (schedule) controller.start()
            return controller
        }
    }
}
