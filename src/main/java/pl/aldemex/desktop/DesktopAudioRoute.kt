/*
 * Moves the audio streams owned by one process onto chosen devices by sending list and move
 * commands through the injected runner. For each stream kind, apply first finds the owned stream
 * ids with ownedStreams. It then resolves the target device name, maps that name to a numeric id
 * from the short device listing, and moves each owned stream whose current endpoint differs. Both
 * functions split a listing into blocks the same way: each block runs from the end of its header
 * to the next header or the end of the text.
 */
package pl.aldemex.desktop

internal class DesktopAudioRoute(
    private val pid: Long = ProcessHandle.current().pid(),
    private val run: (List<String>) -> String = ::pulseCommand,
) {
    fun apply(input: String, output: String) {
        // The input device is paired with source outputs and the output device with sink inputs. A
        // kind with no owned streams is skipped before any device listing is requested.
        for ((kind, device) in listOf("source-outputs" to input, "sink-inputs" to output)) {
            val text = run(listOf("list", kind))
            val ids = ownedStreams(text, pid)
            if (ids.isEmpty()) continue
            val source = kind == "source-outputs"
            val listed = run(listOf("list", "short", if (source) "sources" else "sinks"))
            // A blank or "default" device falls back. For input, it uses whatever resolveInput
            // picks, and a null from it fails. For output, it uses the current default sink name.
            val target = when {
                device.isNotBlank() && device != "default" -> device
                source -> DesktopAudio.resolveInput(DesktopAudio.parseDevices(listed), device, run) ?: error("No microphone available")
                else -> run(listOf("get-default-sink")).trim()
            }
            if (source && target.endsWith(".monitor")) throw IllegalArgumentException("A speaker monitor is not a microphone")
            // Short listing lines are tab-separated with the id first, so "3\tspeakers" maps
            // target "speakers" to 3.
            val targetId = listed.lineSequence()
                .map { it.split('\t') }
                .firstOrNull { it.size > 1 && it[1] == target }
                ?.first()?.toIntOrNull() ?: error("Selected audio device unavailable")
            val header = if (source) "Source Output" else "Sink Input"
            val endpoint = if (source) "Source" else "Sink"
            val blocks = Regex("(?m)^$header #(\\d+)\\s*$").findAll(text).toList()
            for ((index, match) in blocks.withIndex()) {
                val id = match.groupValues[1].toInt()
                if (id !in ids) continue
                val block = text.substring(match.range.last + 1, blocks.getOrNull(index + 1)?.range?.first ?: text.length)
                val actual = Regex("(?m)^\\s*$endpoint: (\\d+)\\s*$").find(block)?.groupValues?.get(1)?.toIntOrNull()
                    ?: error("Audio stream route unavailable")
                // Streams already on the target are left alone, so repeating the call issues no
                // moves.
                if (actual != targetId) run(listOf(if (source) "move-source-output" else "move-sink-input", id.toString(), target))
            }
        }
    }

    companion object {
        internal fun ownedStreams(text: String, pid: Long): List<Int> {
            val blocks = Regex("(?m)^(?:Sink Input|Source Output) #(\\d+)\\s*$").findAll(text).toList()
            return blocks.mapIndexedNotNull { index, match ->
                val block = text.substring(match.range.last + 1, blocks.getOrNull(index + 1)?.range?.first ?: text.length)
                match.groupValues[1].toIntOrNull()
                    ?.takeIf { Regex("(?m)^\\s*application\\.process\\.id = \\\"$pid\\\"\\s*$").containsMatchIn(block) }
            }
        }
    }
}
