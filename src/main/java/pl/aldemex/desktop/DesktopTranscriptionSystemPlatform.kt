/*
 * Supplies desktop transcription with the helper's command line and with the machine's power and
 * idle state. Off Windows, the helper is prefixed with ionice and nice when they exist. AC state
 * is read from sysfs power supplies, and idle time comes from a GNOME Mutter D-Bus call. On
 * Windows both values come from running the helper with --conditions. Every external command goes
 * through boundedCommand, and failures give null fields instead of exceptions.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class DesktopTranscriptionSystemPlatform(
    private val osName: String = System.getProperty("os.name"),
    private val helper: Path = DesktopWhisperTranscriptionEngine.defaultHelper(),
) : DesktopTranscriptionPlatform {
    override fun helperCommand(helper: Path, arguments: List<String>): List<String> {
        // Windows gets no prefix; with both tools present the result is ionice -c 3 nice -n 10
        // helper args.
        val lowPriority = if (osName.startsWith("Windows", ignoreCase = true)) emptyList() else buildList {
            if (Files.isExecutable(Path.of("/usr/bin/ionice"))) addAll(listOf("/usr/bin/ionice", "-c", "3"))
            if (Files.isExecutable(Path.of("/usr/bin/nice"))) addAll(listOf("/usr/bin/nice", "-n", "10"))
        }
        return lowPriority + helper.toString() + arguments
    }

    override fun conditions(): DesktopTranscriptionConditions =
        if (osName.startsWith("Windows", ignoreCase = true)) windowsConditions()
        else DesktopTranscriptionConditions(linuxAc(), linuxIdle())

    private fun linuxAc(): Boolean? = runCatching {
        val base = Path.of("/sys/class/power_supply")
        // runCatching is inline, so this returns null from linuxAc itself.
        if (!Files.isDirectory(base)) return null
        Files.list(base).use { paths ->
            val supplies = paths.toList().filter { path ->
                val type = runCatching { Files.readString(path.resolve("type")).trim() }.getOrDefault("")
                type in setOf("Mains", "USB", "USB_C", "USB_PD")
            }
            val states = supplies.mapNotNull { path ->
                runCatching { Files.readString(path.resolve("online")).trim() }.getOrNull()
            }
            when {
                // Any online supply means AC; false needs at least one readable state with all of
                // them zero; otherwise the state is unknown.
                states.contains("1") -> true
                states.isNotEmpty() && states.all { it == "0" } -> false
                else -> null
            }
        }
    }.getOrNull()

    /**
     * Output such as "(uint64 1234,)" yields 1234; any other shape, or a failed call, gives null.
     */
    private fun linuxIdle(): Long? = boundedCommand(listOf(
        "/usr/bin/gdbus",
        "call",
        "--session",
        "--dest",
        "org.gnome.Mutter.IdleMonitor",
        "--object-path",
        "/org/gnome/Mutter/IdleMonitor/Core",
        "--method",
        "org.gnome.Mutter.IdleMonitor.GetIdletime",
    ))?.let { Regex("""\(uint64 ([0-9]+),?\)""").matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull() }

    private fun windowsConditions(): DesktopTranscriptionConditions = runCatching {
        val output = boundedCommand(listOf(helper.toString(), "--conditions")) ?: return DesktopTranscriptionConditions(onAc = null, idleMillis = null)
        val values = DesktopTranscriptionJson.parse(output.trim())
        // Values that do not parse strictly become null instead of failing the whole result.
        DesktopTranscriptionConditions(values["ac"]?.toBooleanStrictOrNull(), values["idleMs"]?.toLongOrNull())
    }.getOrDefault(DesktopTranscriptionConditions(onAc = null, idleMillis = null))

    private fun boundedCommand(command: List<String>): String? = runCatching {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // exitValue is read only after waitFor returned true, so it cannot throw for a running
            // process.
            if (!process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() != 0) return null
            process.inputStream.use { input ->
                // One byte past the limit reveals oversized output
                val bytes = input.readNBytes(4097)
                if (bytes.size > 4096) return null
                String(bytes, Charsets.UTF_8)
            }
        } finally {
            // Kills a process that outlived the two-second wait.
            if (process.isAlive) process.destroyForcibly()
        }
    }.getOrNull()
}
