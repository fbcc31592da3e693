/*
 * Draws the desktop call-note and conversation-search pieces. DesktopActiveCallNote previews the
 * note of the model's active history entry through DesktopSearchSnippet and opens
 * DesktopNoteDialog on a snapshot of that entry. The dialog keeps the draft in local state and
 * hands it, with its own dismiss, to a save lambda that calls model.saveCallNote.
 * DesktopSearchSnippet cuts a window of text around the first query match and highlights every
 * match that falls inside it, while DesktopConversationSearch sizes the search field by the
 * available width.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import pl.aldemex.sip.product.CallNoteRetention
import pl.aldemex.sip.product.ProductSearch
import pl.aldemex.sip.product.ProductCallLabels

@Composable
internal fun DesktopNoteDialog(
    model: DesktopModel,
    initial: String,
    dismiss: () -> Unit,
    save: (String, () -> Unit) -> Unit
) {
    // The draft is remembered without keys, so a different initial passed after the first
    // composition does not replace text already being edited.
    var note by remember { mutableStateOf(initial) }
    val text = model.text
    // Presses while model.busy are ignored even if the button state lags; dismiss is passed as the
    // save's completion callback, which is how the dialog gets closed once saving finishes.
    val commit = remember(model, save, dismiss) { { if (!model.busy) save(note, dismiss) } }
    DesktopDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(commit, Modifier.testTag("call-note-save"), enabled = !model.busy) {
                Text(text["save"])
            }
        },
        dismissButton = { TextButton(dismiss, enabled = !model.busy) { Text(text["dismiss"]) } },
        title = { Text(text[if (initial.isBlank()) "call_note_add" else "call_note_edit"]) },
        text = {
            Column(Modifier.width(520.dp), Arrangement.spacedBy(8.dp)) {
                DesktopMessage(model)
                // The warning appears once either list holds NOTE_LIMIT or more non-blank notes; a
                // recording whose note is null counts as having no note.
                if (
                    model.history.count { it.note.isNotBlank() } >= CallNoteRetention.NOTE_LIMIT ||
                    model.recordings.count { it.note?.isBlank() == false } >= CallNoteRetention.NOTE_LIMIT
                ) {
                    Text(
                        text["call_note_limit"],
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Text(
                    text["call_note_local"],
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    note,
                    { if (it.length <= DesktopStore.NOTE_LIMIT) note = it },
                    Modifier.fillMaxWidth().testTag("call-note-input"),
                    label = {
                        Text("${text[ProductCallLabels.callNote]} · ${text[ProductCallLabels.notePlaceholder]}")
                    },
                    maxLines = 10,
                    minLines = 4
                )
                Text(
                    "${note.length} / 4000",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

@Composable
internal fun DesktopConversationSearch(model: DesktopModel, tag: String) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Fields are laid out wide only at 760dp or more; the BoxWithConstraints scope is passed
        // on so the field can read the same constraints.
        val wide = maxWidth >= 760.dp
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) { ConversationSearchField(model = model, wide = wide, scope = this@BoxWithConstraints, tag = tag) }
    }
    if (model.transcriptSearching) {
        Text(
            model.text["desktop_transcription_searching"],
            Modifier.testTag("transcript-searching")
        )
    }
}

@Composable
internal fun DesktopSearchSnippet(
    value: String,
    query: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE
) {
    // Ranges are used as inclusive first..last character indices into value, and are recomputed
    // only when value or query changes.
    val matches = remember(value, query) { ProductSearch.matchRanges(value, query) }
    // Show a window of the text around the first match.
    val first = matches.firstOrNull()?.first ?: 0
    // Worked example: a match at index 100 with a five-character query gives start 45 and end
    // max(195, 225) = 225, capped at the text length. With no match, first is 0 and the window is
    // the first 180 characters.
    val start = (first - 55).coerceAtLeast(0)
    val end = max(first + query.length + 90, start + 180).coerceAtMost(value.length)
    val prefix = if (start > 0) "…" else ""
    val suffix = if (end < value.length) "…" else ""
    // Each newline becomes one space, so displayed positions keep a one-to-one offset from value
    // and the highlight arithmetic below still lines up.
    val displayed = prefix + value.substring(start, end).replace('\n', ' ') + suffix
    val annotated = buildAnnotatedString {
        append(displayed)
        val shift = prefix.length
        matches.forEach { range ->
            val intersectionStart = max(range.first, start)
            val intersectionEnd = kotlin.math.min(range.last + 1, end)
            if (intersectionStart < intersectionEnd) {
                addStyle(
                    SpanStyle(
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        fontWeight = FontWeight.Bold,
                        background = MaterialTheme.colorScheme.tertiaryContainer
                    ),
                    intersectionStart - start + shift,
                    intersectionEnd - start + shift
                )
            }
        }
    }
    Text(
        annotated,
        modifier,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
internal fun DesktopActiveCallNote(model: DesktopModel) {
    val entry = model.activeHistoryEntry() ?: return
    // Keyed by entry.id, so a different active entry starts with the dialog closed; the stored
    // value is the entry as it was when the button was pressed.
    var editing by remember(entry.id) { mutableStateOf<DesktopHistoryEntry?>(null) }
    if (entry.note.isNotBlank()) {
        // An empty query is passed, so the snippet serves here mainly for its window and ellipsis,
        // not for highlighting.
        DesktopSearchSnippet(
            entry.note,
            "",
            Modifier.testTag("active-call-note-preview")
        )
    }
    OutlinedButton(
        { editing = entry },
        Modifier.fillMaxWidth().testTag("active-call-note")
    ) {
        Text(model.text[if (entry.note.isBlank()) "call_note_add" else "call_note_edit"])
    }
    editing?.let { selected ->
        DesktopNoteDialog(
            model = model,
            initial = selected.note,
            dismiss = { editing = null },
            save = remember(model, selected) {
                { note, done -> model.saveCallNote(selected, note, done) }
            }
        )
    }
}
