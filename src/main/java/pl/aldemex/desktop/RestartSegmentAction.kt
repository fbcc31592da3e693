/*
 * Packs a restartSegment call into a no-argument function object whose arguments are captured at
 * construction.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RestartSegmentAction(private val shown: DesktopTranscript, private val editing: Boolean, private val currentSegment: Int, private val selectedSegment: MutableState<Int?>, private val model: DesktopModel, private val recording: DesktopRecording, private val following: MutableState<Boolean>, private val seekRequest: MutableIntState, private val position: MutableState<Long>, private val slow: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // editing and currentSegment keep their constructed values, while the state holders are
        // shared, so changes made through them reach their owners.
        restartSegment(shown, editing, currentSegment, selectedSegment, model, recording, following, seekRequest, position, slow)
    }
}
