package pl.aldemex.desktop

/**
 * Echo cancellation through PulseAudio's module-echo-cancel: the call uses the module's
 * bitcaller_aec_ source and sink, which wrap the chosen microphone and speaker.
 */
object DesktopEchoCancellation {
    class Unavailable(cause: Throwable) : Exception(cause)

    /** True when the call would play through a laptop's built-in speaker next to its microphone. */
    fun defaultForBuiltInLaptop(
        input: String,
        output: String,
        run: (List<String>) -> String = ::pulseCommand,
    ): Boolean = runCatching {
        val source = master(input, "get-default-source", run)
        val sink = master(output, "get-default-sink", run)
        source.startsWith("alsa_input.pci-") &&
            DesktopAudio.parseDeviceDescriptions(run(listOf("list", "sinks"))).any { it.name == sink && it.builtInSpeaker }
    }.getOrDefault(false)

    /** Null when [enabled] is false; the returned session unloads the module when closed. */
    fun open(
        enabled: Boolean,
        input: String,
        output: String,
        run: (List<String>) -> String = ::pulseCommand,
    ): EchoSession? {
        if (!enabled) return null
        val suffix = ProcessHandle.current().pid()
        val module = try {
            run(
                listOf(
                    "load-module",
                    "module-echo-cancel",
                    "source_master=${master(input, "get-default-source", run)}",
                    "sink_master=${master(output, "get-default-sink", run)}",
                    "source_name=bitcaller_aec_source_$suffix",
                    "sink_name=bitcaller_aec_sink_$suffix",
                    "use_master_format=1",
                ),
            ).trim().also { check(it.toIntOrNull() != null) { "No echo-cancel module" } }
        } catch (failure: Exception) {
            throw Unavailable(failure)
        }
        return object : EchoSession {
            override val inputDevice = "bitcaller_aec_source_$suffix"
            override val outputDevice = "bitcaller_aec_sink_$suffix"
            override fun close() {
                runCatching { run(listOf("unload-module", module)) }
            }
        }
    }

    private fun master(selected: String, fallback: String, run: (List<String>) -> String): String =
        selected.takeIf { it.isNotBlank() && it != "default" } ?: run(listOf(fallback)).trim()
}
