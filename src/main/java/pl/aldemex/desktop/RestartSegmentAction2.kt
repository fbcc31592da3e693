package pl.aldemex.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same capture rules as RestartSegmentAction: plain values are snapshots taken at construction,
 * MutableState fields are read and written live.
 */
internal class RestartSegmentAction2(private val shown: DesktopTranscript, private val editing: Boolean, private val currentSegment: Int, private val selectedSegment: MutableState<Int?>, private val model: DesktopModel, private val recording: DesktopRecording, private val following: MutableState<Boolean>, private val seekRequest: MutableIntState, private val position: MutableState<Long>, private val slow: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        restartSegment(shown, editing, currentSegment, selectedSegment, model, recording, following, seekRequest, position, slow)
    }
}
