/*
 * Opens a named sound device for playback or capture in a given format.
 */
package pl.aldemex.desktop

internal interface WindowsSoundBackend {
    fun output(selected: String, format: javax.sound.sampled.AudioFormat): WindowsSoundOutput
    fun input(selected: String, format: javax.sound.sampled.AudioFormat): WindowsSoundInput
}
