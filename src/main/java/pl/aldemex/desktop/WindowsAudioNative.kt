/*
 * Native Windows audio calls, declared external and resolved through JNI at call time; inputs are
 * named by a string.
 */
package pl.aldemex.desktop

public object WindowsAudioNative {
    external fun captureAccessDenied(input: String): Boolean

    external fun resolveInput(input: String): String

    external fun microphoneVolume(input: String): DoubleArray

    external fun microphoneSetVolume(input: String, channels: DoubleArray)

    external fun microphoneSetPercent(input: String, percent: Int): Int

    /**
     * The returned handle feeds captureChannels and captureRead until captureClose releases it.
     */
    external fun captureOpen(input: String): Long

    external fun captureChannels(handle: Long): Int

    external fun captureRead(handle: Long): ByteArray

    external fun captureClose(handle: Long)

    external fun ringOutputs(selected: String, alsoSpeaker: Boolean): Array<String>
}
