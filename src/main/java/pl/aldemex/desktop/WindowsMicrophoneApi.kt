/*
 * Per-device microphone operations: resolve, read and write channel volumes, set a manual percent,
 * capture.
 */
package pl.aldemex.desktop

internal interface WindowsMicrophoneApi {
    fun resolve(input: String): String
    fun read(input: String): WindowsMicrophoneVolume
    fun write(input: String, channels: List<Double>)
    fun manual(input: String, percent: Int): Int
    fun capture(input: String): MicrophoneFrames
}
