/*
 * Packs a togglePlayback call into a no-argument function object, capturing its seven arguments
 * when constructed.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TogglePlaybackAction(private val playing: Boolean, private val following: MutableState<Boolean>, private val seekRequest: MutableIntState, private val model: DesktopModel, private val recording: DesktopRecording, private val position: MutableState<Long>, private val slow: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // playing stays as it was at construction, while the state holders are passed on as the
        // same shared objects.
        togglePlayback(playing, following, seekRequest, model, recording, position, slow)
    }
}
