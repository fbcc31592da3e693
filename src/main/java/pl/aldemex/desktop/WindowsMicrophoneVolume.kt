/*
 * Holds one microphone volume snapshot decoded from a flat double array; parse checks the length
 * and the mute flag, and init ensures a scalar in 0..1 and 1 to 32 finite channel values within
 * minimum..maximum.
 */
package pl.aldemex.desktop

import kotlin.math.roundToInt

internal data class WindowsMicrophoneVolume(
    val muted: Boolean,
    val scalar: Double,
    val minimum: Double,
    val maximum: Double,
    val step: Double,
    val channels: List<Double>,
) {
    init {
        require(
            scalar.isFinite() &&
                scalar in 0.0..1.0 &&
                minimum.isFinite() &&
                maximum.isFinite() &&
                minimum <= maximum &&
                step.isFinite() &&
                step >= 0.0 &&
                channels.size in 1..32 &&
                channels.all { it.isFinite() && it in minimum..maximum },
        )
    }

    /**
     * Rounds half up, e.g. 0.257 gives 25.7, which becomes 26.
     */
    val percent: Int
        get() = (scalar * 100).roundToInt()

    companion object {
        // Layout: muted flag, scalar, minimum, maximum, step, then one value per channel.
        fun parse(values: DoubleArray): WindowsMicrophoneVolume {
            // 6..37 entries is the five header values plus 1 to 32 channels; the flag must be
            // exactly 0.0 or 1.0.
            require(
                values.size in 6..37 &&
                    listOf(0.0, 1.0).contains(values[0]),
            )
            return WindowsMicrophoneVolume(
                muted = values[0] == 1.0,
                scalar = values[1],
                minimum = values[2],
                maximum = values[3],
                step = values[4],
                channels = values.drop(5),
            )
        }
    }
}
