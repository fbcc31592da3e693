/*
 * Writable audio stream that can also be drained and closed.
 */
package pl.aldemex.desktop

internal interface WindowsSoundOutput : AutoCloseable {
    fun write(bytes: ByteArray, length: Int)
    fun drain()
}
