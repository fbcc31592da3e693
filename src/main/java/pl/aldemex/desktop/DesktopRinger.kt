/*
 * Plays an incoming-call ringtone by generating a PCM tone and streaming it into one paplay
 * process per ring output. update() turns the call and settings into a key; a changed key stops
 * running processes and queues a playback job on a single daemon worker. The job and its feeder
 * threads keep going only while stillCurrent sees the same key instance and the ringer is open.
 * close() clears the key and shuts the worker down, and errors under a still-current key call the
 * failure callback.
 */
package pl.aldemex.desktop

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sin

class DesktopRinger(private val failure: () -> Unit = {}) : RingerPlatform {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "bitcaller-ringer").apply { isDaemon = true } }
    private var key: List<Any>? = null
    private var processes: List<Process> = emptyList()
    private var closed = false
    @Synchronized override fun update(incoming: Boolean, callId: Long, settings: DesktopSettings) {
        // The key is null when nothing should ring: no incoming call, do-not-disturb, the "silent"
        // ringtone or zero volume. The call id is part of the key, so a new call restarts playback
        // even with identical settings.
        val next = if (incoming && !settings.doNotDisturb && settings.ringtone != "silent" && settings.ringVolume > 0) listOf(callId, settings.ringtone, settings.ringVolume, settings.ringDevice, settings.ringAlsoSpeaker) else null
        // List equality compares contents, so repeated updates with the same values leave playback
        // running.
        if (closed || next == key) return
        key = next
        processes.forEach(Process::destroy)
        processes = emptyList()
        if (next == null) return
        worker.execute {
            val command = mutableListOf(
                "/usr/bin/paplay", "--raw", "--format=s16le", "--rate=16000", "--channels=1",
                "--client-name=bitCaller-ringtone", "--stream-name=Incoming call",
                "--property=media.role=event", "--volume=65536",
            )
            val children = ArrayList<Process>()
            try {
                val outputs = runCatching { DesktopAudio.ringOutputs(settings) }.getOrElse {
                    listOf(settings.ringDevice)
                }
                synchronized(this) {
                    // The identity check drops this job if a newer update replaced the key while
                    // outputs were resolved. Starting the processes under the lock lets update and
                    // close always see them in processes.
                    if (closed || key !== next) return@execute
                    // A blank device name adds no --device option.
                    outputs.forEach { device ->
                        children += ProcessBuilder(command + (device.takeIf(String::isNotBlank)?.let { name -> listOf("--device=$name") } ?: emptyList()))
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                    }
                    processes = children.toList()
                }
                val samples = tone(settings.ringtone, settings.ringVolume)
                val pumps = children.map { child ->
                    Thread({ feed(child, samples, next) }, "bitcaller-ring-output").apply {
                        isDaemon = true
                        start()
                    }
                }
                // Polling every 100 ms lets the worker stop waiting as soon as the key changes.
                for (pump in pumps) {
                    while (pump.isAlive) {
                        if (!stillCurrent(next)) break
                        pump.join(100)
                    }
                }
            } catch (_: Exception) {
                if (stillCurrent(next)) failure()
            } finally {
                // Each child is asked to stop, then given up to a second before being killed.
                children.forEach(Process::destroy)
                children.forEach { child ->
                    try { if (!child.waitFor(1, TimeUnit.SECONDS)) child.destroyForcibly() }
                    catch (_: InterruptedException) { child.destroyForcibly(); Thread.currentThread().interrupt() }
                }
            }
        }
    }
    private fun stillCurrent(next: List<Any>?) = synchronized(this) { !closed && key === next }
    private fun feed(child: Process, samples: ByteArray, next: List<Any>?) {
        // The three-second buffer is rewritten in a loop, so the tone repeats until superseded or
        // the process exits.
        try { child.outputStream.use { output -> while (stillCurrent(next) && child.isAlive) { output.write(samples); output.flush() } } }
        catch (_: Exception) {}
        if (stillCurrent(next)) failure()
    }
    @Synchronized override fun close() { closed = true; key = null; processes.forEach(Process::destroy); worker.shutdownNow() }
    companion object {
        internal fun tone(kind: String, volume: Int = 100): ByteArray {
            // 16000 samples per second for three seconds gives 48000 samples, or 96000 bytes.
            val samples = DoubleArray(16000 * 3)
            val gain = volume.coerceIn(0, 100) / 100.0
            var phase = 0.0
            for (n in samples.indices) {
                val t = n / 16000.0
                // local is the time within a burst, or -1 between bursts: 0–0.45 s and 0.6–1.05 s
                // for gentle, 0–0.7 s and 0.9–1.6 s otherwise.
                val local = if (kind == "gentle") when {
                    t < 0.45 -> t
                    t in 0.6..1.05 -> t - 0.6
                    else -> -1.0
                } else when {
                    t < 0.7 -> t
                    t in 0.9..1.6 -> t - 0.9
                    else -> -1.0
                }
                // The envelope ramps up over 15 or 12 ms and fades over the last 30 or 40 ms of
                // the first burst's length.
                val envelope = if (local < 0) 0.0 else minOf(1.0, local / if (kind == "gentle") 0.015 else 0.012, (if (kind == "gentle") (0.45 - local) / 0.03 else (0.7 - local) / 0.04).coerceAtLeast(0.0))
                val value = if (kind == "gentle") sin(2 * Math.PI * 523.25 * t) + 0.35 * sin(2 * Math.PI * 784.875 * t)
                else {
                    // The tone switches between two frequencies every 175 ms of burst time.
                    // Accumulating the phase keeps the waveform continuous at each switch.
                    val frequency = if (((local.coerceAtLeast(0.0)) / 0.175).toInt() % 2 == 0) 1174.0 else 1568.0
                    phase += 2 * Math.PI * frequency / 16000
                    sin(phase) + 0.45 * sin(2 * Math.PI * 2350.0 * t + Math.PI / 2)
                }
                samples[n] = if (kind == "gentle") 5000 * envelope * value else envelope * value
            }
            val bytes = ByteArray(samples.size * 2)
            // The classic tone is scaled to a -1 dBFS peak; the gentle tone keeps its fixed amplitude.
            val normalization = if (kind == "gentle") 1.0 else 32768 * Math.pow(10.0, -0.05) / samples.maxOf { abs(it) }
            samples.forEachIndexed { n, raw ->
                val adjusted = (raw * normalization * gain).toInt()
                // The low byte comes first, matching --format=s16le.
                bytes[n * 2] = adjusted.toByte()
                bytes[n * 2 + 1] = (adjusted shr 8).toByte()
            }
            return bytes
        }
    }
}
