/*
 * Streams 16-bit little-endian PCM samples to a file as a 16 kHz WAV. The constructor writes a
 * placeholder header with zero sizes, and append adds samples and counts the data bytes. close
 * truncates the file to the written length, rewrites the header with the real size and forces it
 * to disk.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

internal class DesktopWavWriter(private val channel: FileChannel) : AutoCloseable {
    private var closed = false
    var dataBytes: Long = 0
        private set

    init {
        writeAll(header(0))
    }

    fun append(samples: ShortArray, count: Int) {
        check(!closed)
        // Count is in samples and must be even, so each append holds whole stereo frames; a count
        // of 3 samples is rejected.
        require(count in 0..samples.size && count % 2 == 0)
        // The 44-byte header counts against the limit
        check(dataBytes + (count * 2L) <= MAX_BYTES - 44)
        val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        try {
            for (index in 0 until count) bytes.putShort(samples[index])
            bytes.flip()
            writeAll(bytes)
            dataBytes += count * 2L
        } finally {
            // Zeroes the staging copy of the audio whether or not the write succeeds.
            bytes.array().fill(0)
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        channel.use {
            // Truncation drops any bytes past the counted data, e.g. keeping 44 + 64,000 bytes for
            // one second of stereo.
            channel.truncate(44L + dataBytes)
            channel.position(0)
            writeAll(header(dataBytes))
            channel.force(true)
        }
    }

    private fun writeAll(buffer: ByteBuffer) {
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    companion object {
        const val MAX_BYTES = 4_294_967_303L

        fun header(dataBytes: Long, channels: Int = 2): ByteBuffer = ByteBuffer.allocate(44)
            .order(ByteOrder.LITTLE_ENDIAN)
            .apply {
                put("RIFF".toByteArray(Charsets.US_ASCII))
                putInt((36 + dataBytes).toInt())
                put("WAVEfmt ".toByteArray(Charsets.US_ASCII))
                putInt(16)
                putShort(1)
                putShort(channels.toShort())
                putInt(16_000)
                // The byte rate is 16,000 Hz × channels × 2 bytes (64,000 for stereo).
                putInt(32_000 * channels)
                putShort((2 * channels).toShort())
                putShort(16)
                put("data".toByteArray(Charsets.US_ASCII))
                putInt(dataBytes.toInt())
                flip()
            }
    }
}
