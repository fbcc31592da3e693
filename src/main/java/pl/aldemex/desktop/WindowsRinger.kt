/*
 * Plays a looping ring tone on one or two Windows sound outputs while an incoming call should
 * ring. update builds a token from the call and ring settings, then starts a job on a single
 * daemon worker. The job opens each output and gives it a pump thread that writes the tone until
 * the token is replaced, the ringer closes, or a write fails.
 */
package pl.aldemex.desktop

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class WindowsRinger(
    private val failure: () -> Unit = {},
    private val backend: WindowsSoundBackend = WindowsJavaSound(),
    private val outputs: (DesktopSettings) -> List<String> = { settings ->
        if (settings.ringAlsoSpeaker) {
            // When the speaker should ring too, the native helper picks the outputs from the ring
            // device; otherwise only the ring device is used.
            WindowsAudioNative.ringOutputs(settings.ringDevice, true).toList()
        } else listOf(settings.ringDevice)
    },
) : RingerPlatform {
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bitcaller-windows-ringer").apply { isDaemon = true }
    }
    private var key: List<Any>? = null
    private var playing = emptyList<WindowsSoundOutput>()
    private var closed = false

    @Synchronized override fun update(
        incoming: Boolean,
        callId: Long,
        settings: DesktopSettings,
    ) {
        // A token exists only for an incoming call with do-not-disturb off, a non-silent tone and
        // positive volume; volume 0 gives null and stops ringing.
        val next = if (incoming &&
            !settings.doNotDisturb &&
            settings.ringtone != "silent" &&
            settings.ringVolume > 0
        ) {
            listOf(callId, settings.ringtone, settings.ringVolume, settings.ringDevice, settings.ringAlsoSpeaker)
        } else null
        // Equal content means the same call and settings, so a repeated update leaves the current
        // ring running.
        if (closed || key == next) return
        key = next
        playing.forEach { runCatching(it::close) }
        playing = emptyList()
        if (next == null) return
        worker.execute {
            val lines = mutableListOf<WindowsSoundOutput>()
            val pumps = mutableListOf<Thread>()
            val tone = DesktopRinger.tone(settings.ringtone, settings.ringVolume)
            val failed = AtomicBoolean()
            try {
                if (!current(next)) return@execute
                val targets = outputs(settings).distinct()
                // More than two or zero distinct targets makes check throw, which the catch turns
                // into a failure report.
                check(targets.size in 1..2)
                targets.forEach { target ->
                    if (!current(next)) return@execute
                    lines += backend.output(target, PCM)
                    synchronized(this) {
                        if (!current(next)) return@execute
                        playing = lines.toList()
                    }
                }
                lines.forEach { line ->
                    Thread({
                        try {
                            while (current(next) && !failed.get()) line.write(tone, tone.size)
                        } catch (e: Exception) { reportFailure(next, failed) }
                    }, "bitcaller-windows-ring-output").also { thread ->
                        thread.isDaemon = true
                        thread.start()
                        pumps += thread
                    }
                }
                // Joining for 50 ms at a time means a replaced token ends this wait even while
                // pumps are still running.
                while (current(next) && !failed.get() && pumps.any(Thread::isAlive)) {
                    pumps.forEach { it.join(50) }
                }
            } catch (e: Exception) { reportFailure(next, failed) } finally {
                lines.forEach { runCatching(it::close) }
                pumps.forEach { it.join(1_000) }
                tone.fill(0)
                synchronized(this) {
                    // Only a job whose token is still current clears playing, so a newer job's
                    // lines stay registered.
                    if (key === next) playing = emptyList()
                }
            }
        }
    }

    // Each ring request owns its token instance, so identity tells a stale job apart.
    @Synchronized
    private fun current(token: List<Any>?) = !closed && key === token

    private fun reportFailure(next: List<Any>?, failed: AtomicBoolean) {
        // compareAndSet lets the callback fire at most once per job, and only while that job is
        // current.
        if (current(next) && failed.compareAndSet(false, true)) failure()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        key = null
        playing.forEach { runCatching(it::close) }
        playing = emptyList()
        worker.shutdown()
    }

    companion object {
        internal val PCM = javax.sound.sampled.AudioFormat(16_000f, 16, 1, true, false)
    }
}
