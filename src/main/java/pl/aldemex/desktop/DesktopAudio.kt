/*
 * Lists PulseAudio sources and sinks through pactl and picks a microphone and ring outputs from
 * them, hiding blank, monitor and bitcaller_aec_ devices. devices tries the listing up to three
 * times with 200 ms pauses, and resolveInput falls back to the server's default source.
 * ringOutputs can add the built-in speaker sink. pulseCommand runs pactl with a 3 second limit.
 */
package pl.aldemex.desktop

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

object DesktopAudio {
    fun devices(): Pair<List<AudioDevice>, List<AudioDevice>>? =
        devices({ list(it) }) { Thread.sleep(it) }

    /** Excludes blank names, monitor sources and devices carrying the bitcaller_aec_ prefix. */
    internal fun selectableDevice(name: String): Boolean = name.isNotBlank() && !name.endsWith(".monitor") && !name.startsWith("bitcaller_aec_")
    /**
     * Blank or "default" accepts any selectable input, so an empty list or one holding only
     * monitors gives false.
     */
    fun inputAvailable(inputs: List<AudioDevice>, selected: String): Boolean =
        inputs.any { selectableDevice(it.name) && (selected.isBlank() || selected == "default" || it.name == selected) }

    fun resolveInput(inputs: List<AudioDevice>, selected: String): String? =
        resolveInput(inputs, selected) { arguments -> pulseCommand(arguments) }
    internal fun resolveInput(inputs: List<AudioDevice>, selected: String, run: (List<String>) -> String): String? {
        val available = inputs.filter { selectableDevice(it.name) }
        // An explicit choice never falls back: if that device has vanished, the result is null.
        if (selected.isNotBlank() && selected != "default") return available.firstOrNull { it.name == selected }?.name
        if (available.isEmpty()) return null
        val preferred = run(listOf("get-default-source")).trim()
        // If the server default is filtered out, for example "x.monitor", the first selectable
        // device is used instead.
        return available.firstOrNull { it.name == preferred }?.name ?: available.first().name
    }

    internal fun parseDevices(output: String): List<AudioDevice> =
        output.lineSequence().mapNotNull {
            // Reads the second tab-separated column; lines without a tab give null and are
            // skipped.
            val name = it.split('\t').getOrNull(1)
            name?.takeIf(::selectableDevice)?.let { value -> AudioDevice(value, value) }
        }.take(128).toList()

    internal fun parseDeviceDescriptions(output: String): List<AudioDevice> =
        output.split(Regex("""(?m)^(?:Source|Sink) #\d+\s*$""")).mapNotNull { block ->
            val name = Regex("""(?m)^\s*Name: (.+)$""").find(block)?.groupValues?.get(1)?.trim()
            val description = Regex("""(?m)^\s*Description: (.+)$""").find(block)?.groupValues?.get(1)?.trim()
            // The built-in speaker needs both the analog-output-speaker port and an
            // alsa_output.pci- name.
            val builtIn = Regex("""(?m)^\s*Active Port: analog-output-speaker\s*$""").containsMatchIn(block) && name?.startsWith("alsa_output.pci-") == true
            name?.takeIf(::selectableDevice)?.let { AudioDevice(it, description?.takeIf(String::isNotBlank).orEmpty(), builtIn) }
        }.take(128)

    /** Returns every sink that should receive the local call ring. */
    internal fun ringOutputs(settings: DesktopSettings, run: (List<String>) -> String = ::pulseCommand): List<String> {
        val selected = settings.ringDevice.takeIf { it.isNotBlank() && it != "default" } ?: run(listOf("get-default-sink")).trim()
        if (!settings.ringAlsoSpeaker) return listOf(selected)
        val speaker = parseDeviceDescriptions(run(listOf("list", "sinks"))).firstOrNull { it.builtInSpeaker }?.name.orEmpty()
        // An empty speaker name is filtered out, and distinct removes the duplicate when the ring
        // device is itself the speaker.
        return (listOf(selected) + speaker).filter(String::isNotBlank).distinct()
    }

    internal fun devices(read: (String) -> List<AudioDevice>, pause: (Long) -> Unit): Pair<List<AudioDevice>, List<AudioDevice>>? {
        // Attempts 0 and 1 pause after a failure; after the third failure it returns null without
        // pausing.
        repeat(3) { attempt ->
            try {
                return read("sources") to read("sinks")
            } catch (e: InterruptedException) {
                // Restoring the interrupt flag lets the caller still see the interruption.
                Thread.currentThread().interrupt()
                return null
            } catch (e: Exception) {
                if (attempt < 2) try {
                    pause(200L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                }
            }
        }
        return null
    }

    private fun list(kind: String): List<AudioDevice> = parseDeviceDescriptions(pulseCommand(listOf("list", kind)))
}

/** Runs pactl with a C locale and returns its standard output, keeping at most 2 MiB of it. */
fun pulseCommand(arguments: List<String>): String {
    val process = ProcessBuilder(listOf("/usr/bin/pactl") + arguments).apply {
        // The C locale keeps labels such as "Name:" and "Description:" in English for the regexes.
        environment()["LC_ALL"] = "C"
    }.redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val captured = ByteArrayOutputStream()
    val reader = Thread {
        process.inputStream.use { stream ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // Chunks past 2 MiB are dropped, but reading goes on so pactl does not stall on a
                // full pipe.
                if (captured.size() + read <= 2 * 1024 * 1024) captured.write(buffer, 0, read)
            }
        }
    }.apply { isDaemon = true; start() }
    try {
        if (!process.waitFor(3, TimeUnit.SECONDS)) error("Check failed.")
        // Gives the reader up to one second to drain the rest of the output; a reader still
        // running counts as failure.
        reader.join(1_000)
        if (reader.isAlive || process.exitValue() != 0) error("Check failed.")
        return captured.toString(Charsets.UTF_8)
    } finally {
        // Runs on every path, including the timeout, so pactl is not left running.
        process.destroyForcibly()
    }
}
