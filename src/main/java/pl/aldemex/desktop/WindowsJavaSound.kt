/*
 * Opens Java Sound playback and capture lines on Windows, optionally bound to one mixer found by
 * matching a native endpoint list against Java Sound mixer names. Both output and input first call
 * mixer to resolve the selection, then open and start the line, and close it again if either step
 * throws. The endpoint list and default-device lookups are injected lambdas, by default backed by
 * the native bridge, so they are queried again on every open.
 */
package pl.aldemex.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

import pl.aldemex.sip.bridge.NativeSipBridge

internal class WindowsJavaSound(
    private val endpoints: () -> Pair<List<AudioDevice>, List<AudioDevice>> = {
        WindowsAudioPlatform.parseDevices(NativeSipBridge().nativeDesktopAudioDeviceList())
    },
    private val defaultInput: () -> String = { NativeSipBridge().nativeDesktopDefaultAudioDevice(true) },
    private val defaultOutput: () -> String = { NativeSipBridge().nativeDesktopDefaultAudioDevice(false) },
    private val communicationsOutput: Boolean = false,
) : WindowsSoundBackend {
    // Returns null only for a blank or "default" output selection when communicationsOutput is
    // false, so the caller falls back to the system default line; any other default selection is
    // replaced by the id from defaultInput or defaultOutput. Only mixers supporting a line of the
    // requested direction and format are candidates.
    private fun mixer(selected: String, input: Boolean, format: AudioFormat): Mixer? {
        val resolved = selected.ifBlank { "default" }
        if (resolved == "default" && !input && !communicationsOutput) return null
        val target = if (resolved == "default") {
            if (input) defaultInput() else defaultOutput()
        } else selected
        // Fails if the default lookup yields a blank id.
        check(target.isNotBlank())
        val devices = endpoints().let { if (input) it.first else it.second }
        val line = if (input) TargetDataLine::class.java else SourceDataLine::class.java
        val info = DataLine.Info(line, format)
        val mixers = AudioSystem.getMixerInfo().filter {
            AudioSystem.getMixer(it).isLineSupported(info)
        }
        // The index refers to the filtered mixers list, since the names are mapped from that same
        // list.
        val index = mixerIndex(target, devices, mixers.map { it.name })
        return AudioSystem.getMixer(mixers[index])
    }

    override fun output(selected: String, format: AudioFormat): WindowsSoundOutput {
        val info = DataLine.Info(SourceDataLine::class.java, format)
        // Without a specific mixer the system default output line is used.
        val line = (mixer(selected, false, format)?.getLine(info) ?: AudioSystem.getLine(info)) as SourceDataLine
        // Closing on failure keeps a line that opened but did not start from staying held.
        try {
            line.open(format)
            line.start()
        } catch (failure: Exception) {
            line.close()
            throw failure
        }
        return object : WindowsSoundOutput {
            override fun write(bytes: ByteArray, length: Int) {
                var position = 0
                // SourceDataLine.write may accept fewer bytes than asked, so the loop continues
                // from the new position; a zero or negative count raises an error instead of
                // looping forever.
                while (position < length) {
                    val written = line.write(bytes, position, length - position)
                    if (written <= 0) error("Audio output unavailable")
                    position += written
                }
            }
            override fun drain() = line.drain()
            /**
             * Flushing before closing discards queued audio; call drain first to let it play out.
             */
            override fun close() {
                line.stop()
                line.flush()
                line.close()
            }
        }
    }

    override fun input(selected: String, format: AudioFormat): WindowsSoundInput {
        val info = DataLine.Info(TargetDataLine::class.java, format)
        // The mixer lookup returns null only for output, so here it yields a mixer or throws;
        // input has no fallback to the system default line.
        val line = checkNotNull(mixer(selected, true, format)).getLine(info) as TargetDataLine
        try {
            line.open(format)
            line.start()
        } catch (failure: Exception) {
            line.close()
            throw failure
        }
        return object : WindowsSoundInput {
            override fun read(bytes: ByteArray) = line.read(bytes, 0, bytes.size)
            override fun close() {
                line.stop()
                line.flush()
                line.close()
            }
        }
    }

    companion object {
        // Maps an endpoint name to the single mixer whose name equals the endpoint's unique description.
        internal fun mixerIndex(id: String, endpoints: List<AudioDevice>, mixerNames: List<String>): Int {
            val endpoint = endpoints.singleOrNull { it.name == id } ?: error("Audio device unavailable")
            // Two endpoints sharing the description "Mic" make the match ambiguous even when the
            // id itself is unique.
            check(endpoints.count { it.description == endpoint.description } == 1) { "Ambiguous audio device" }
            return mixerNames.indices.filter { mixerNames[it] == endpoint.description }
                .singleOrNull() ?: error("Audio device mapping unavailable")
        }
    }
}
