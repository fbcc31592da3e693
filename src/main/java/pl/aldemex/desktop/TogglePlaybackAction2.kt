package pl.aldemex.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same as TogglePlaybackAction: playing is a snapshot from construction, while the state holders
 * it passes on are shared and live.
 */
internal class TogglePlaybackAction2(private val playing: Boolean, private val following: MutableState<Boolean>, private val seekRequest: MutableIntState, private val model: DesktopModel, private val recording: DesktopRecording, private val position: MutableState<Long>, private val slow: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        togglePlayback(playing, following, seekRequest, model, recording, position, slow)
    }
}
