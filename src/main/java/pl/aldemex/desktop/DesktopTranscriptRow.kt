/*
 * Renders one row of the desktop transcript view: the segment's label and text, an editable field
 * while editing, and an optional comparison column beside it. Clicking a label, focusing the field
 * or moving its cursor all go through the shared seek call, which receives the row's state
 * holders. The row writes back the selected index, the following flag and the draft text through
 * the model. Each layout pass also records the row's vertical center in rowCenters under its
 * index.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every value comes in through the constructor. The MutableState
 * holders are shared with the caller and are both read and written here. The plain values, such as
 * active, editing and changedSegment, are fixed for this instance, and a null segment or other
 * leaves its column empty.
 */
internal class DesktopTranscriptRow(
    private val rowCenters: SnapshotStateMap<Int, Float>,
    private val index: Int,
    private val active: Boolean,
    private val colors: ColorScheme,
    private val rowContent: Color,
    private val segment: DesktopTranscriptSegment?,
    private val selectedSegment: MutableState<Int?>,
    private val following: MutableState<Boolean>,
    private val model: DesktopModel,
    private val recording: DesktopRecording,
    private val position: MutableState<Long>,
    private val editing: Boolean,
    private val draft: List<TextFieldValue>,
    private val seekRequest: MutableIntState,
    private val slow: MutableState<Boolean>,
    private val text: DesktopText,
    private val comparing: MutableState<Boolean>,
    private val other: DesktopTranscriptSegment?,
    private val changedSegment: Boolean,
) {
    /**
     * Must be called from a composition. Reading comparing.value inside it makes the row recompose
     * when comparison mode is toggled.
     */
    @Composable
    fun Content() {
        // The center stored below is measured in parent coordinates and is overwritten on every
        // layout pass. For example, a row at y = 200 with a height of 40 stores 220 under its
        // index.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    rowCenters[index] = coordinates.positionInParent().y + coordinates.size.height / 2f
                }
                .background(
                    if (active) {
                        // The active row gets the container color, while other rows use the plain
                        // surface color.
                        colors.primaryContainer
                    } else {
                        colors.surface
                    },
                )
                .drawBehind {
                    // Draws a strip 4 dp wide and as tall as the row in rowContent, behind the
                    // content, to mark the active row.
                    if (active) {
                        drawRect(
                            color = rowContent,
                            size = Size(4.dp.toPx(), size.height),
                        )
                    }
                }
                .testTag(if (active) "transcript-active-$index" else "transcript-row-$index")
                .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With weight 1, this column takes the full width alone, or half of it when the
            // comparison column is also shown.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null segment leaves this column empty, while the comparison column can still
                // render.
                segment?.let { current ->
                    TextButton(
                        onClick = {
                            selectedSegment.value = index
                            seek(
                                model,
                                recording,
                                following,
                                seekRequest,
                                position,
                                slow,
                                current.startMs,
                                !editing,
                            )
                        },
                        modifier = Modifier.testTag("transcript-segment-$index"),
                    ) {
                        // Clicking selects this row before seeking. follow is !editing, so a click
                        // during editing seeks without turning following back on.
                        TranscriptSegmentLabel(current, text, active, rowContent, colors)
                    }
                    if (editing) {
                        // Falls back to the segment's original text when the draft list has no
                        // entry at this index yet.
                        val value = draft.getOrNull(index) ?: TextFieldValue(current.text)
                        // following is cleared before anything else on every change. Editing
                        // therefore always stops following, even when no seek happens.
                        OutlinedTextField(
                            value = value,
                            onValueChange = { updated ->
                                following.value = false
                                model.updateTranscriptDraft(index, updated)
                                selectedSegment.value = index
                                if (updated.text == value.text && updated.selection != value.selection) {
                                    // Seeks only on a pure cursor move: same text, different
                                    // selection. Typing changes the text and does not seek.
                                    seek(
                                        model,
                                        recording,
                                        following,
                                        seekRequest,
                                        position,
                                        slow,
                                        if (updated.text == current.text) {
                                            // The cursor position is used only while the text
                                            // still matches the segment's own text.
                                            current.seekForCursor(updated.selection.start)
                                        } else {
                                            // Once the text differs from the segment's text, the
                                            // seek falls back to the segment's start.
                                            current.startMs
                                        },
                                        follow = false,
                                    )
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("transcript-edit-$index")
                                .onFocusChanged { focus ->
                                    if (focus.isFocused) {
                                        // Gaining focus stops following and selects this row, like
                                        // an edit does.
                                        following.value = false
                                        selectedSegment.value = index
                                        // Uses value as captured in this composition, which is the
                                        // draft entry or the original text, not the latest
                                        // keystroke.
                                        seek(
                                            model,
                                            recording,
                                            following,
                                            seekRequest,
                                            position,
                                            slow,
                                            if (value.text == current.text) {
                                                // Same rule as for cursor moves: use the cursor
                                                // offset only while the text is unchanged, otherwise
                                                // use the segment start.
                                                current.seekForCursor(value.selection.start)
                                            } else {
                                                // Fallback to the segment start when the draft text
                                                // has diverged from the original.
                                                current.startMs
                                            },
                                            follow = false,
                                        )
                                    }
                                },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = rowContent,
                                unfocusedTextColor = rowContent,
                                cursorColor = if (active) rowContent else colors.primary,
                                focusedBorderColor = if (active) rowContent else colors.primary,
                                unfocusedBorderColor = if (active) rowContent.copy(alpha = 0.65f) else colors.outline,
                            ),
                        )
                    } else {
                        // Read-only text with a tag that differs from the editing field's tag.
                        TranscriptSegmentText(current, "transcript-text-$index")
                    }
                }
            }
            // This column is added only in comparison mode.
            if (comparing.value) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Clicking the comparison label seeks with follow set to true. It does not
                    // change selectedSegment and does not clear following.
                    other?.let { comparison ->
                        TextButton(
                            onClick = {
                                seek(
                                    model,
                                    recording,
                                    following,
                                    seekRequest,
                                    position,
                                    slow,
                                    comparison.startMs,
                                    true,
                                )
                            },
                        ) {
                            // Label for the comparison segment, which uses the comparison label
                            // composable rather than the main one.
                            TranscriptComparisonLabel(comparison, text)
                        }
                        // The tag includes the row index so each comparison text can be found per
                        // row.
                        TranscriptSegmentText(comparison, "transcript-comparison-$index")
                    }
                    // The changed-segment note is shown whenever changedSegment is set, even if
                    // other is null.
                    if (changedSegment) {
                        // The note's text comes from DesktopText using the key below, in the small
                        // label style.
                        Text(
                            text = text.get("desktop_transcription_changed_segment"),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
