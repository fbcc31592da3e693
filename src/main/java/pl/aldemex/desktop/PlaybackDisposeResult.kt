/*
 * Compose calls dispose when the effect leaves composition, which stops the model's playback.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.DisposableEffectResult

class PlaybackDisposeResult(private val model: DesktopModel) : DisposableEffectResult {
    override fun dispose() {
        model.stopPlayback()
    }
}
