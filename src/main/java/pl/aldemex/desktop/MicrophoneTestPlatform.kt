/*
 * Closable hook that starts a microphone test for the selected name.
 */
package pl.aldemex.desktop

interface MicrophoneTestPlatform : AutoCloseable {
    fun start(selected: String)
}
