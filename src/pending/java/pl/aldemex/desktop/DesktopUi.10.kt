package pl.aldemex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private fun numberFieldValue(field: MutableState<TextFieldValue>): TextFieldValue =
    field.value

private fun setNumberFieldValue(field: MutableState<TextFieldValue>, value: TextFieldValue) {
    field.value = value
}

private fun isSuggestionsDismissed(dismissed: MutableState<Boolean>): Boolean =
    dismissed.value

private fun setSuggestionsDismissed(dismissed: MutableState<Boolean>, value: Boolean) {
    dismissed.value = value
}

private fun setChosenIndex(chosen: MutableState<Int>, value: Int) {
    chosen.value = value
}

private fun boundsOf(bounds: MutableState<Rect>): Rect =
    bounds.value

private fun onPointerPosition(
    suggestionsBounds: MutableState<Rect>,
    suggestionsDismissed: MutableState<Boolean>,
    position: Offset,
) {
    if (!boundsOf(suggestionsBounds).contains(position)) {
        setSuggestionsDismissed(suggestionsDismissed, true)
    }
}

// Dismisses the suggestions on a pointer press outside their bounds while the entry is shown.
private fun DisposableEffectScope.pointerEffect(
    registerPointer: ((Offset) -> Unit) -> Unit,
    suggestionsBounds: MutableState<Rect>,
    suggestionsDismissed: MutableState<Boolean>,
): DisposableEffectResult {
    registerPointer { position ->
        onPointerPosition(suggestionsBounds, suggestionsDismissed, position)
    }
    // On disposal a no-op replaces the handler, so later presses no longer touch this entry's
    // state.
    return onDispose { registerPointer {} }
}

private fun currentEditorValue(field: MutableState<TextFieldValue>): DesktopDialEditor.Value =
    DesktopDialEditor.Value(field.value.text, field.value.selection.start, field.value.selection.end)

private fun applyEditorValue(
    model: DesktopModel,
    field: MutableState<TextFieldValue>,
    suggestionsDismissed: MutableState<Boolean>,
    chosen: MutableState<Int>,
    value: DesktopDialEditor.Value,
) {
    setNumberFieldValue(
        field,
        TextFieldValue(value.text, selection = TextRange(value.start, value.end)),
    )
    model.editNumber(value.text)
    setSuggestionsDismissed(suggestionsDismissed, false)
    // Any edit clears the highlighted choice.
    setChosenIndex(chosen, -1)
}

private fun selectSuggestion(
    suggestions: List<DesktopSuggestion>,
    focus: FocusRequester,
    model: DesktopModel,
    field: MutableState<TextFieldValue>,
    suggestionsDismissed: MutableState<Boolean>,
    chosen: MutableState<Int>,
    index: Int,
) {
    // An out-of-range index, including -1 for no choice, does nothing.
    val suggestion = suggestions.getOrNull(index) ?: return
    applyEditorValue(model, field, suggestionsDismissed, chosen, DesktopDialEditor.setTextCursorAtEnd(suggestion.number))
    // applyEditorValue has just reopened the list; this must follow it so the list stays closed
    // after a pick.
    setSuggestionsDismissed(suggestionsDismissed, true)
    setChosenIndex(chosen, -1)
    focus.requestFocus()
}

private fun currentKeyHandler(currentKeys: State<(KeyEvent) -> Boolean>) =
    currentKeys.value

// Routes key events to the latest handler while the entry is shown.
private fun DisposableEffectScope.keysEffect(
    registerKeys: (((KeyEvent) -> Boolean) -> Unit) -> Unit,
    currentKeys: State<(KeyEvent) -> Boolean>,
): DisposableEffectResult {
    // The handler is read from currentKeys on each event rather than captured here, so a newer
    // handler takes effect without registering again.
    registerKeys { event -> currentKeyHandler(currentKeys)(event) }
    // On disposal a handler returning false is left in place, so keys are no longer consumed or
    // routed into this entry's state.
    return onDispose { registerKeys { false } }
}
