/*
 * Closeable playback contract where only play and stop must be implemented.
 */
package pl.aldemex.desktop

import java.nio.file.Path

interface DesktopPlayback : AutoCloseable {
    fun play(id: String, path: Path, output: String)
    fun playFrom(id: String, path: Path, output: String, positionMillis: Long) = play(id, path, output)
    /**
     * Without overrides, the speed is dropped, then the position, so the call ends in play.
     */
    fun playFrom(id: String, path: Path, output: String, positionMillis: Long, speed: Float) =
        playFrom(id, path, output, positionMillis)
    fun stop()
    val positionMillis: Long get() = 0L
}
