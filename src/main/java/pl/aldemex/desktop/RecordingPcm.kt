/*
 * Copies 16-bit little-endian PCM from a stream to a write callback, either unchanged or slowed to
 * 0.75 speed without changing pitch. The slowed path keeps a sliding buffer of decoded frames,
 * where base is the absolute index of the first buffered frame and queued is how many frames it
 * holds. For each output block it searches around the ideal source position for the segment that
 * best matches the previous tail, then crossfades the two.
 */
package pl.aldemex.desktop

import java.io.InputStream
import kotlin.math.roundToLong

internal object RecordingPcm {
    fun copy(
        input: InputStream,
        rate: Int,
        channels: Int,
        speed: Float,
        active: () -> Boolean,
        write: (ByteArray, Int) -> Unit,
    ): Boolean {
        // Only speeds 1 and 0.75 are accepted; any other value throws IllegalArgumentException.
        require(rate in 8_000..192_000 && channels in 1..2 && (speed == 1f || speed == .75f))
        val frame = channels * Short.SIZE_BYTES
        if (speed == 1f) {
            val buffer = ByteArray(8_192)
            try {
                while (active()) {
                    val bytes = input.read(buffer)
                    // Returns true only when the input ends, and false when active() turns false
                    // first.
                    if (bytes < 0) return true
                    if (bytes > 0) write(buffer, bytes)
                    buffer.fill(0)
                }
                return false
            } finally {
                buffer.fill(0)
            }
        }
        // This is 40 ms of audio, with a 20 ms overlap and an 8 ms search radius; at 48000 Hz that
        // gives 1920, 960 and 384 frames and a capacity of 3648.
        val window = rate / 50 * 2
        val overlap = window / 2
        val search = rate / 125
        val capacity = window + search * 2 + overlap
        val samples = ShortArray(capacity * channels)
        val previous = ShortArray(overlap * channels)
        val incoming = ByteArray(capacity * frame)
        val output = ByteArray(overlap * frame)
        var base = 0L
        var queued = 0
        var ended = false
        var written = 0L
        try {
            while (active()) {
                // Gives the source frame that lines up with the current output position: after
                // 9600 frames written, ideal is 7200.
                val ideal = (written.toDouble() * speed).roundToLong()
                val keepBase = (ideal - search).coerceAtLeast(0)
                // After input ends, frames are dropped only up to base + queued - window, so one
                // full window stays buffered.
                val keep = if (ended) keepBase.coerceAtMost((base + queued - window).coerceAtLeast(0)) else keepBase
                val consumed = (keep - base).coerceIn(0, queued.toLong()).toInt()
                samples.copyInto(samples, 0, consumed * channels, queued * channels)
                samples.fill(0, (queued - consumed) * channels, samples.size)
                queued -= consumed
                base += consumed
                // Enough input must be buffered to hold a full window at the farthest candidate,
                // ideal + search.
                val required = ideal + search + window
                if (!ended && base + queued < required) {
                    val requestedFrames = minOf(required - base - queued, (capacity - queued).toLong()).toInt()
                    val bytes = input.readNBytes(incoming, 0, requestedFrames * frame)
                    // A stream that ends partway through a frame makes this throw
                    // IllegalArgumentException.
                    require(bytes % frame == 0) { "Incomplete PCM frame" }
                    for (index in 0 until bytes / Short.SIZE_BYTES) {
                        samples[queued * channels + index] =
                            ((incoming[index * 2].toInt() and 255) or (incoming[index * 2 + 1].toInt() shl 8)).toShort()
                    }
                    queued += bytes / frame
                    // A short read can only mean end of input, since readNBytes blocks until the
                    // request is filled or the stream ends.
                    ended = bytes < requestedFrames * frame
                    incoming.fill(0)
                }
                // Total output is capped at input length divided by speed: 72000 input frames at
                // 0.75 give 96000 output frames.
                val maximum = if (ended) ((base + queued).toDouble() / speed).roundToLong() else Long.MAX_VALUE
                if (queued == 0 || written >= maximum) return true
                val last = (base + queued - window).coerceAtLeast(base)
                // Candidates are clamped so that each has a full window inside the buffer.
                val roughStart = (ideal - search).coerceIn(base, last)
                val roughFinish = (ideal + search).coerceIn(roughStart, last)
                var source = ideal.coerceIn(roughStart, roughFinish)
                // Overlap-add: pick the source position whose start best matches the previous tail.
                if (written != 0L) {
                    // At 48 kHz the coarse search tries every 3rd position and scores every 6th
                    // overlap frame; at 8 kHz both steps are 1.
                    val step = (rate / 16_000).coerceAtLeast(1)
                    val scoreStep = (rate / 8_000).coerceAtLeast(1)
                    fun distance(candidate: Long): Long {
                        var score = 0L
                        for (index in 0 until overlap step scoreStep) {
                            for (channel in 0 until channels) {
                                val current =
                                    previous[index * channels + channel] -
                                        sample(base, queued, samples, channels, candidate + index, channel)
                                score += current.toLong() * current
                            }
                        }
                        return score
                    }
                    // Scoring starts from the ideal position, and the strict comparison below
                    // keeps it unless a candidate scores lower.
                    var bestScore = distance(source)
                    for (candidate in roughStart..roughFinish step step.toLong()) {
                        val score = distance(candidate)
                        if (score < bestScore) {
                            bestScore = score
                            source = candidate
                        }
                    }
                    // Refines the coarse result by checking every position within step - 1 of it,
                    // still inside the rough range.
                    val refineStart = (source - step + 1).coerceAtLeast(roughStart)
                    val refineFinish = (source + step - 1).coerceAtMost(roughFinish)
                    for (candidate in refineStart..refineFinish) {
                        val score = distance(candidate)
                        if (score < bestScore) {
                            bestScore = score
                            source = candidate
                        }
                    }
                }
                // Only the final block can be shorter than overlap, when maximum is reached.
                val frames = minOf(maximum - written, overlap.toLong()).toInt()
                for (index in 0 until overlap) {
                    for (channel in 0 until channels) {
                        val offset = index * channels + channel
                        val current = sample(base, queued, samples, channels, source + index, channel)
                        val value =
                            if (written == 0L) {
                                current
                            } else {
                                (previous[offset] * (overlap - index) + current * index) / overlap
                            }
                        output[offset * 2] = value.toByte()
                        output[offset * 2 + 1] = (value shr Byte.SIZE_BITS).toByte()
                        // Saves the frames that follow the chosen segment as the next tail, so the
                        // next search matches against what would naturally come after it.
                        previous[offset] = sample(base, queued, samples, channels, source + overlap + index, channel).toShort()
                    }
                }
                // active() is checked again before writing, so a copy that has been stopped emits
                // nothing more.
                if (!active()) return false
                write(output, frames * frame)
                output.fill(0)
                written += frames
            }
            return false
        } finally {
            samples.fill(0)
            previous.fill(0)
            incoming.fill(0)
            output.fill(0)
        }
    }

    /**
     * Reads one sample by absolute frame index: positions before base clamp to the first buffered
     * frame, and positions past queued wrap around, so with queued 1000 a relative index of 1200
     * reads index 200. It needs queued to be greater than 0.
     */
    private fun sample(
        base: Long,
        queued: Int,
        samples: ShortArray,
        channels: Int,
        frame: Long,
        channel: Int,
    ): Int {
        val relative = (frame - base).coerceAtLeast(0)
        val index = if (relative < queued) relative.toInt() else (relative % queued).toInt()
        return samples[index * channels + channel].toInt()
    }
}
