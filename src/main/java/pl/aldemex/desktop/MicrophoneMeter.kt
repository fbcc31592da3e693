/*
 * Collects interleaved 16-bit little-endian PCM through add and sums it up in poll as a
 * MicrophoneFrame, which also resets the counters. Both methods are synchronized, so one thread
 * can feed audio while another polls.
 */
package pl.aldemex.desktop

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MicrophoneMeter(private val channels: Int, private val rate: Int = 48_000) {
    private var samples = 0
    private var energy = 0.0
    private var peak = 0.0
    private var clipped = 0
    private var crossings = 0
    /**
     * The last sample of each channel, kept across polls so sign changes at block edges are
     * counted.
     */
    private val previous = IntArray(channels)
    private var minimumBlockRms = Double.POSITIVE_INFINITY
    private var maximumBlockRms = 0.0

    init { require(channels in 1..32 && rate > 0) }

    @Synchronized fun add(bytes: ByteArray, count: Int = bytes.size) {
        // Only whole frames are accepted: 2 bytes per sample times channels.
        require(count in 0..bytes.size && count % (2 * channels) == 0)
        var blockEnergy = 0.0
        for (i in 0 until count / 2) {
            val sample = (((bytes[2 * i].toInt() and 255) or (bytes[2 * i + 1].toInt() shl 8)).toShort()).toInt()
            val normalized = sample / 32_768.0
            peak = max(peak, abs(normalized))
            // 32604 is about 99.5% of full scale.
            if (abs(sample) >= 32_604) clipped++
            blockEnergy += normalized * normalized
            // Zero counts as non-negative here.
            if ((sample < 0) != (previous[i % channels] < 0)) crossings++
            previous[i % channels] = sample
        }
        samples += count / 2
        energy += blockEnergy
        // An empty block would give 0/0 = NaN, which would spoil the minimum.
        if (count > 0) {
            val rms = sqrt(blockEnergy / (count / 2))
            minimumBlockRms = min(minimumBlockRms, rms)
            maximumBlockRms = max(maximumBlockRms, rms)
        }
    }

    /**
     * Returns null when nothing was added. The values are peak, overall RMS, clipped fraction,
     * crossings per sample, the largest block RMS over the smallest (kept above zero to avoid
     * dividing by it), and the duration in ms. For example, 96000 stereo samples at 48000 Hz give
     * 1000.
     */
    @Synchronized fun poll() = if (samples == 0) null else MicrophoneFrame(
        peak, sqrt(energy / samples), clipped.toDouble() / samples, crossings.toDouble() / samples,
        maximumBlockRms / max(minimumBlockRms, 0.000_001), (samples.toLong() * 1_000 / rate / channels).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    ).also {
        // The previous array is kept on purpose for the next crossing count.
        samples = 0; energy = 0.0; peak = 0.0; clipped = 0; crossings = 0
        minimumBlockRms = Double.POSITIVE_INFINITY; maximumBlockRms = 0.0
    }
}
