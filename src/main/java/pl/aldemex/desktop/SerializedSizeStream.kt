package pl.aldemex.desktop

import java.io.OutputStream
import kotlin.jvm.internal.Ref

// Discards written data and only counts the number of bytes.
private class SerializedSizeStream(private val count: Ref.LongRef) : OutputStream() {
    override fun write(value: Int) {
        count.element += 1
    }

    /**
     * Adds only the length; the buffer is never read, so the count alone gives the serialized
     * size.
     */
    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        count.element += length.toLong()
    }
}
