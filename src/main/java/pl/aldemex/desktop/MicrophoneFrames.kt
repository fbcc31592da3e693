/*
 * Supplies frames by polling; poll may return null, and the source is closed through
 * AutoCloseable.
 */
package pl.aldemex.desktop

interface MicrophoneFrames : AutoCloseable {
    fun poll(): MicrophoneFrame?
}
