/*
 * Parses source listings returned by the run function into records and sets one source's volume.
 * read picks a source by exact name from parsed `list sources` output. manual reads that source,
 * sends scaled per-channel volumes, reads it again and checks that the device is unchanged.
 */
package pl.aldemex.desktop

import kotlin.math.roundToInt

data class MicrophoneSource(
    val id: String,
    val name: String,
    val channels: List<String>,
    val volumes: List<Int>,
    val muted: Boolean,
    val port: String,
    val decibels: Boolean,
) {
    /**
     * Loudest channel as a share of NORMAL, rounded: a maximum of 32768 gives 50.
     */
    val percent: Int get() = (volumes.max().toDouble() * 100 / NORMAL).roundToInt()
    /**
     * Volumes and mute are left out, so a source still matches itself after its volume changes.
     */
    fun sameDevice(other: MicrophoneSource) =
        id == other.id && name == other.name && channels == other.channels && port == other.port
    companion object {
        fun manual(
            name: String,
            percent: Int,
            run: (List<String>) -> String = ::pulseCommand,
        ): MicrophoneSource {
            require(percent in 0..100)
            val before = read(name, run)
            val maximum = before.volumes.max()
            val target = (percent * NORMAL / 100.0).roundToInt()
            // Scales each channel so the loudest reaches target and the balance is kept: 50 % of
            // [65536, 32768] gives [32768, 16384]. If every channel is zero, each one gets target.
            val next = before.volumes.map { if (maximum == 0) target else (it.toDouble() * target / maximum).roundToInt() }
            run(listOf("set-source-volume", before.id) + next.map(Int::toString))
            val after = read(name, run)
            check(before.sameDevice(after))
            return after
        }
        fun read(name: String, run: (List<String>) -> String = ::pulseCommand): MicrophoneSource {
            require(DesktopAudio.selectableDevice(name) && name != "default")
            // single throws unless exactly one parsed source has this name.
            return parse(run(listOf("list", "sources"))).single { it.name == name }
        }
        fun parse(text: String): List<MicrophoneSource> {
            val headers = Regex("(?m)^Source #(\\d+)\\s*$").findAll(text).toList()
            // Each block runs from the end of its header line to the next header, or to the end of
            // the text.
            return headers.mapIndexedNotNull {
                index, header ->
                val block = text.substring(
                    header.range.last + 1,
                    headers.getOrNull(index + 1)?.range?.first ?: text.length,
                )
                val name = field(block, "Name") ?: return@mapIndexedNotNull null
                val channels = (field(block, "Channel Map") ?: return@mapIndexedNotNull null)
                    .split(',').map(String::trim)
                val volumes = Regex(":\\s*(\\d+)\\s*/")
                    .findAll(field(block, "Volume").orEmpty())
                    .map { it.groupValues[1].toIntOrNull() ?: -1 }
                    .toList()
                // Skips sources with 0 or more than 32 channels, a channel/volume count mismatch,
                // an unparsable volume, or a channel name outside lowercase letters, digits and
                // hyphens.
                if (channels.size !in 1..32 ||
                    channels.size != volumes.size ||
                    volumes.any { it < 0 } ||
                    channels.any { !it.matches(Regex("[a-z0-9-]+")) }
                ) return@mapIndexedNotNull null
                val muted = when (field(block, "Mute")) {
                    "yes" -> true
                    "no" -> false
                    else -> return@mapIndexedNotNull null
                }
                MicrophoneSource(
                    header.groupValues[1],
                    name,
                    channels,
                    volumes,
                    muted,
                    field(block, "Active Port").orEmpty(),
                    field(block, "Flags").orEmpty().split(' ').contains("DECIBEL_VOLUME"),
                )
            }
        }
        /**
         * Trimmed value from the first "key: " line in the block, or null when the key is absent.
         */
        private fun field(block: String, key: String) =
            Regex("(?m)^\\s*${Regex.escape(key)}: ([^\\r\\n]*)$")
                .find(block)?.groupValues?.get(1)?.trim()
        // PulseAudio volume value that corresponds to 100 %
        const val NORMAL = 65536
    }
}
