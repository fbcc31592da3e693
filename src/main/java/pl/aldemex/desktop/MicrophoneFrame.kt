/*
 * Holds the measurements MicrophoneAgc reads per frame, with millis used as elapsed time.
 */
package pl.aldemex.desktop

data class MicrophoneFrame(
    val peak: Double,
    val rms: Double,
    val clippedFraction: Double,
    val zeroCrossingRate: Double,
    val envelopeRatio: Double,
    val millis: Int
)
