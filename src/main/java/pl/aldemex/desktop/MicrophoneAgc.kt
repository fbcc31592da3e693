/*
 * Turns one measured microphone frame at a time into a gain change: negative steps on overload,
 * small positive steps after sustained quiet speech, zero otherwise. Two counters carry state
 * between frames, so frames must arrive in order and reset clears them when the stream restarts.
 */
package pl.aldemex.desktop

import kotlin.math.pow

class MicrophoneAgc {
    private var overloadHold = 0
    private var quietSpeech = 0

    fun reset() {
        overloadHold = 0
        quietSpeech = 0
    }

    fun adjustment(frame: MicrophoneFrame): Double {
        // Duration is clamped to 0..100 ms, so a long gap counts as 100 and a zero-length frame
        // changes nothing.
        val elapsed =
            frame.millis.coerceIn(0, 100)
        if (elapsed == 0) return 0.0
        // Near full scale or clipping: lower at once and hold off raising for a while.
        if (
            frame.peak >= 10.0.pow(-0.15) ||
            frame.clippedFraction > 0.001
        ) {
            overloadHold = 5000
            quietSpeech = 0
            return if (
                frame.clippedFraction > 0.001 ||
                frame.peak >= 0.89
            ) {
                -1.0
            } else {
                -0.5
            }
        }
        overloadHold =
            (overloadHold - elapsed)
                .coerceAtLeast(0)
        val speechLike =
            frame.rms in
                10.0.pow(-2.5)..
                10.0.pow(-1.6) &&
                frame.peak < 0.25 &&
                frame.peak / frame.rms > 2.0 &&
                frame.zeroCrossingRate in
                0.005..0.35 &&
                frame.envelopeRatio >= 1.8
        // Raise only slowly, after quiet speech has lasted long enough.
        quietSpeech =
            if (speechLike && overloadHold == 0) {
                (quietSpeech + elapsed)
                    .coerceAtMost(3000)
            } else {
                (quietSpeech - elapsed * 2)
                    .coerceAtLeast(0)
            }
        // Example: once quietSpeech reaches 2000 ms, a speech-like 100 ms frame returns 0.05 and a
        // 20 ms frame returns 0.01.
        return if (
            quietSpeech >= 2000 &&
            speechLike
        ) 0.05 * elapsed / 100 else 0.0
    }
}
