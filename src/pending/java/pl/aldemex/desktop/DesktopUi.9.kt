package pl.aldemex.desktop

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
private fun DialNumberEntry(model: DesktopModel, landscape: Boolean, modifier: Modifier = Modifier, registerKeys: (((KeyEvent) -> Boolean) -> Unit), registerPointer: (((Offset) -> Unit) -> Unit)) {
    val text = model.text
    val focus = remember { FocusRequester() }
    val clipboard = LocalClipboardManager.current
    val fieldState = remember { mutableStateOf(TextFieldValue(model.number, TextRange(model.number.length))) }
    val pendingTypedCharacter = remember { mutableStateOf<Char?>(null) }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // A focus change drops any pending character, so a stale one cannot swallow a later, unrelated
    // typed event.
    LaunchedEffect(windowFocused) { pendingTypedCharacter.value = null }
    // Waits one frame so the field's focusRequester modifier is attached before focus is
    // requested.
    LaunchedEffect(Unit) { withFrameNanos { }; focus.requestFocus() }
    // Syncs only when the model's number differs from the field text, so the field's own edits
    // keep their caret and selection.
    LaunchedEffect(model.number) { if (fieldState.value.text != model.number) fieldState.value = TextFieldValue(model.number, TextRange(model.number.length)) }
    val suggestionsDismissed = remember { mutableStateOf(false) }
    val chosen = remember { mutableStateOf(-1) }
    fun apply(value: DesktopDialEditor.Value) {
        chosen.value = -1
        suggestionsDismissed.value = false
        // The model gets the filtered number, while the field keeps the raw text, letters
        // included, for name search.
        model.number = DesktopDialEditor.filter(value.text)
        fieldState.value = TextFieldValue(value.text, TextRange(value.selectionStart, value.selectionEnd))
    }
    fun current() = DesktopDialEditor.Value(fieldState.value.text, fieldState.value.selection.start, fieldState.value.selection.end)
    val suggestionsBounds = remember { mutableStateOf(Rect.Zero) }
    // Any text change drops the highlight so Enter cannot pick a row from an older list.
    LaunchedEffect(fieldState.value.text) { chosen.value = -1 }
    DisposableEffect(Unit) {
        // A click outside the suggestion list dismisses it. While the bounds are still Rect.Zero,
        // no point is inside them, so any click dismisses.
        registerPointer { point ->
            if (!suggestionsDismissed.value && !suggestionsBounds.value.contains(point)) suggestionsDismissed.value = true
        }
        onDispose {}
    }
    val dismissed = suggestionsDismissed.value
    // Dismissal is part of the key, so apply, which clears it, brings the list back for the same
    // text.
    val suggestions = remember(fieldState.value.text, model.contacts, model.history, dismissed) { if (dismissed) emptyList() else desktopSuggestions(fieldState.value.text, model.contacts, model.history) }
    fun select(index: Int) {
        val suggestion = suggestions.getOrNull(index) ?: return
        model.placeCall(destination = desktopCallDestination(suggestion, model.contacts), source = suggestion.contact)
        // Re-applying the text resets the highlighted row and the dismissal after a call is
        // placed.
        apply(DesktopDialEditor.replaceAll(fieldState.value.text))
        focus.requestFocus()
    }
    val keysHandler: (KeyEvent) -> Boolean = handler@{ event ->
        val awt = event.awtEventOrNull
        // Swallow the KEY_TYPED that follows a key press already inserted below.
        if (awt?.id == java.awt.event.KeyEvent.KEY_TYPED) {
            val typedCharacter = pendingTypedCharacter.value
            // Consumes the KEY_TYPED only when it carries the same character the matching key
            // press already inserted; the pending character is cleared either way, so at most one
            // typed event is swallowed.
            return@handler typedCharacter != null && typedCharacter == awt.keyChar.also { pendingTypedCharacter.value = null }
        }
        // Key release and each new key press clear the pending character, so it only pairs with
        // the typed event of its own press.
        if (event.type == KeyEventType.KeyUp) { pendingTypedCharacter.value = null; return@handler false }
        if (event.type != KeyEventType.KeyDown) return@handler false
        pendingTypedCharacter.value = null
        // Alt and Meta combinations are left to other handlers.
        if (event.isAltPressed || event.isMetaPressed) return@handler false
        when {
            // From the -1 start, Down highlights the first row, and it stops at the last row.
            event.key == Key.DirectionDown && suggestions.isNotEmpty() -> { chosen.value = (chosen.value + 1).coerceAtMost(suggestions.lastIndex); true }
            // Up also stops at the first row, so from -1 it highlights row 0.
            event.key == Key.DirectionUp && suggestions.isNotEmpty() -> { chosen.value = (chosen.value - 1).coerceAtLeast(0); true }
            event.key == Key.Escape && suggestions.isNotEmpty() -> { suggestionsDismissed.value = true; true }
            // A highlighted row wins. Otherwise text containing letters is a name search and calls
            // the top suggestion. Only plain input dials directly.
            event.key == Key.Enter || event.key == Key.NumPadEnter ->
                if (chosen.value >= 0) { select(chosen.value); true }
                else if (fieldState.value.text.any { it.isLetter() } && suggestions.isNotEmpty()) { select(0); true }
                else { model.dial(); true }
            event.isCtrlPressed && event.key == Key.V -> { clipboard.getText()?.text?.let { apply(DesktopDialEditor.insert(current(), it)) }; focus.requestFocus(); true }
            event.isCtrlPressed && event.key == Key.A -> { focus.requestFocus(); fieldState.value = fieldState.value.copy(selection = TextRange(0, fieldState.value.text.length)); true }
            event.key == Key.Backspace -> { apply(DesktopDialEditor.deleteBeforeCursor(current())); focus.requestFocus(); true }
            // Ctrl is excluded so Ctrl shortcuts never insert a letter. Alt and Meta were already
            // passed through above.
            !event.isCtrlPressed && (event.utf16CodePoint.toChar().let { it in "0123456789+*#" || it.isLetter() }) -> {
                // Remembers the raw AWT character so the KEY_TYPED that follows this press is
                // consumed instead of being inserted a second time by the text field.
                awt?.let { pendingTypedCharacter.value = it.keyChar }
                apply(DesktopDialEditor.insert(current(), event.utf16CodePoint.toChar().toString())); focus.requestFocus(); true
            }
            else -> false
        }
    }
    // The key callback is registered once, and this indirection keeps it calling the latest
    // handler, with current suggestions and selection.
    val currentKeys = rememberUpdatedState(keysHandler)
    DisposableEffect(Unit) {
        registerKeys { currentKeys.value(it) }
        onDispose {}
    }
    val entry = @Composable {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (suggestions.isNotEmpty()) {
                Surface(modifier = Modifier.fillMaxWidth()
                    .onGloballyPositioned { suggestionsBounds.value = it.boundsInRoot() }
                    .testTag("dial-suggestions"), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                    Column(
                        modifier = Modifier
                            .height(run {
                                // Shows at most 3 rows in landscape and 4 in portrait, and the
                                // rest scroll. Each slot is 4dp taller than its row. With 6
                                // suggestions in portrait, the list is 4 × 92 = 368dp.
                                val shown = suggestions.size.coerceAtMost(if (landscape) 3 else 4)
                                ((if (landscape) 82 else 92) * shown).dp
                            })
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        suggestions.forEachIndexed { index, item ->
                            Row(modifier = Modifier.fillMaxWidth().height(if (landscape) 78.dp else 88.dp).clickable { select(index) }.background(if (index == chosen.value) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(if (item.kind == DesktopSuggestion.Kind.History) TablerIcons.IconHistory else TablerIcons.IconUser, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Text(item.label, softWrap = false, maxLines = 1, fontWeight = FontWeight.SemiBold)
                                    Text(desktopSuggestionDetail(item, model.text), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1)
                                }
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = fieldState.value, onValueChange = { apply(DesktopDialEditor.acceptInput(current(), it.text, it.selection.start, it.selection.end)) }, modifier = Modifier.weight(1f).focusRequester(focus).testTag("number"), singleLine = true, label = { Text(text.dialNumberLabel) })
                TooltipArea(tooltip = { Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.inverseSurface) { Text(text.deleteDigit, color = MaterialTheme.colorScheme.inverseOnSurface, modifier = Modifier.padding(8.dp)) } }) {
                    IconButton(onClick = { apply(DesktopDialEditor.deleteBeforeCursor(current())) }) { Icon(TablerIcons.IconBackspace, text.deleteDigit) }
                }
            }
        }
    }
    // Digit presses hide the suggestions. The second action inserts "+" only when the selection
    // starts at position 0, so a plus can only go at the front.
    val keys = @Composable { boxModifier: Modifier ->
        DialPad(!model.busy, { apply(DesktopDialEditor.insert(current(), it.toString())); suggestionsDismissed.value = true }, text, true, boxModifier, true, { if (minOf(fieldState.value.selection.start, fieldState.value.selection.end) == 0) apply(DesktopDialEditor.insert(current(), "+")); suggestionsDismissed.value = true })
    }
    if (landscape) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(.44f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                DesktopScrollColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    AccountChoice(model)
                    DesktopMicrophoneNotice(model)
                }
                entry()
                DialAction(model)
            }
            keys(Modifier.weight(.56f).fillMaxHeight())
        }
    } else Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        DesktopMicrophoneNotice(model); AccountChoice(model); entry(); keys(Modifier.weight(1f).fillMaxWidth()); DialAction(model)
    }
}
