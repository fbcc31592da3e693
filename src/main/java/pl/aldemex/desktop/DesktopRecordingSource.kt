/*
 * Contract for an audio capture backend: start returns a session id, which pull and stop then
 * take.
 */
package pl.aldemex.desktop

interface DesktopRecordingSource {
    fun start(): Long
    fun pull(sessionId: Long, pcm: ShortArray, info: LongArray): Int
    fun stop(sessionId: Long): Int
}
