package pl.aldemex.desktop

import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import pl.aldemex.sip.product.ProductSearch
import pl.aldemex.sip.ui.PhoneIcon
import pl.aldemex.sip.ui.PhoneSymbol

/**
 * One call or recording: its symbol, title, time line and note preview; a click expands it.
 * [trailing] holds the row's quick action.
 */
@Composable
internal fun DesktopConversationRow(
    model: DesktopModel,
    expanded: Boolean,
    onToggle: () -> Unit,
    testTagId: String,
    title: String,
    meta: String,
    icon: PhoneSymbol,
    iconDescription: String,
    note: String?,
    noteContentDescription: String,
    onEditNote: () -> Unit,
    badge: String?,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 6.dp).testTag(testTagId),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneIcon(icon, iconDescription, tint = if (expanded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            note?.takeIf(String::isNotBlank)?.let {
                Text(
                    it,
                    Modifier.semantics { contentDescription = noteContentDescription }.clickable(onClick = onEditNote),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        badge?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary) }
        trailing()
    }
}

internal fun conversationDate(millis: Long, t: DesktopText): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(t.locale())
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(millis))

/** The call history: search, one row per call, and the call's actions when expanded. */
@Composable
internal fun DesktopHistoryScreen(
    model: DesktopModel,
    onCall: (DesktopHistoryEntry) -> Unit,
    onContact: (DesktopContact) -> Unit,
    onBlock: (DesktopHistoryEntry) -> Unit,
) {
    val t = model.text
    var expanded by remember { mutableStateOf<String?>(null) }
    var noteFor by remember { mutableStateOf<DesktopHistoryEntry?>(null) }
    val query = model.conversationQuery.trim()
    val shown = model.history.filter { entry ->
        query.isEmpty() || listOf(entry.peer, model.contactName(entry.peer).orEmpty(), entry.note).any { ProductSearch.contains(it, query) }
    }
    DesktopPage(
        actions = {
            OutlinedButton(model::clearHistory, Modifier.testTag("history-clear"), enabled = !model.busy && model.history.isNotEmpty()) { Text(t["delete"]) }
        },
    ) {
        DesktopMessage(model)
        DesktopConversationSearch(model, "history-search")
        shown.forEach { entry ->
            val open = expanded == entry.id
            val icon = when {
                entry.outcome == DesktopCallOutcome.MISSED -> PhoneSymbol.MISSED
                entry.direction == DesktopCallDirection.INCOMING -> PhoneSymbol.INCOMING
                else -> PhoneSymbol.OUTGOING
            }
            DesktopConversationRow(
                model = model,
                expanded = open,
                onToggle = { expanded = if (open) null else entry.id },
                testTagId = "history-${entry.id}",
                title = model.contactName(entry.peer) ?: entry.peer,
                meta = "${conversationDate(entry.startedAtMillis, t)} · ${formatDuration(entry.durationSeconds)}",
                icon = icon,
                iconDescription = model.historyLabel(entry),
                note = entry.note,
                noteContentDescription = "history-note-preview-${entry.id}",
                onEditNote = { noteFor = entry },
                badge = if (entry.seen) null else model.historyLabel(entry),
            ) {
                IconButton({ onCall(entry) }, Modifier.testTag("history-call-${entry.id}"), enabled = !model.call.inCall) {
                    PhoneIcon(PhoneSymbol.PHONE, t["call"])
                }
            }
            if (open) {
                FlowRow(Modifier.padding(start = 36.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        {
                            // An existing contact with this number is edited; otherwise a new one starts with it.
                            onContact(
                                DesktopContactNumbers.matchKey(entry.peer)?.let { key -> model.contacts.firstOrNull { contact -> contact.numbers.any { DesktopContactNumbers.matchKey(it.number) == key } } }
                                    ?: DesktopContact(name = "", numbers = listOf(DesktopContactNumber(number = entry.peer))),
                            )
                        },
                        Modifier.testTag("history-contact-${entry.id}"),
                    ) { Text(t["contacts_title"]) }
                    TextButton({ noteFor = entry }, Modifier.testTag("history-note-${entry.id}")) { Text(t["call_note"]) }
                    TextButton({ onBlock(entry) }, Modifier.testTag("history-block-${entry.id}")) { Text(t["ac_blocked_numbers"]) }
                    TextButton({ model.deleteHistory(entry.id) }, Modifier.testTag("history-delete-${entry.id}"), enabled = !model.busy) { Text(t["call_history_delete"]) }
                }
            }
        }
    }
    noteFor?.let { entry ->
        DesktopNoteDialog(model, entry.note, { noteFor = null }) { note, done -> model.saveCallNote(entry, note, done) }
    }
}

/** The saved recordings, each expandable to play, annotate, transcribe, copy, save or delete it. */
@Composable
internal fun DesktopRecordingsScreen(model: DesktopModel, openSettings: () -> Unit) {
    val t = model.text
    val scope = rememberCoroutineScope()
    val chooseFile = LocalDesktopFileChooser.current
    val expandedRecording = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<DesktopRecording?>(null) }
    val copying = remember { mutableStateOf<DesktopRecording?>(null) }
    val deleting = remember { mutableStateOf<DesktopRecording?>(null) }
    val includeText = remember { mutableStateOf(model.settings.includeRecordingText) }
    val choosing = remember { mutableStateOf(false) }
    val query = model.conversationQuery.trim()
    val shown = model.recordings.filter { recording ->
        query.isEmpty() || model.transcriptSearchMatches.containsKey(recording.id) ||
            listOf(recording.peer.orEmpty(), model.contactName(recording.peer).orEmpty(), model.recordingNote(recording)).any { ProductSearch.contains(it, query) }
    }
    DesktopPage(
        actions = {
            OutlinedButton({ model.openRecordingsFolder() }, Modifier.testTag("recordings-folder")) { Text(t["ac_recordings"]) }
        },
    ) {
        DesktopMessage(model)
        DesktopConversationSearch(model, "recordings-search")
        shown.forEach { recording ->
            val (peer, direction) = model.recordingPeer(recording)
            RecordingDetailsContent(
                model = model,
                recording = recording,
                expanded = expandedRecording.value == recording.id,
                peer = peer,
                t = t,
                direction = direction,
                note = model.recordingNote(recording),
                badge = model.transcriptMetadata[recording.id]?.let { transcriptLanguageLabel(it, t) },
                expandedRecording = expandedRecording,
                editing = editing,
                playing = model.playingRecording == recording.id,
                query = model.conversationQuery,
                openSettings = openSettings,
                includeText = includeText,
                scope = scope,
                chooseFile = chooseFile,
                choosing = choosing,
                copying = copying,
                deleting = deleting,
            )
        }
    }
    editing.value?.let { recording ->
        DesktopNoteDialog(model, model.recordingNote(recording), { editing.value = null }) { note, done -> model.saveRecordingNote(recording, note, done) }
    }
    copying.value?.let { recording ->
        // One folder chooser per copy request; the request clears whatever the choice.
        LaunchedEffect(recording.id) {
            if (!choosing.value) {
                choosing.value = true
                val folder = try {
                    chooseFile(DesktopFileDialogs.Mode.FOLDER, t, t["ei_copy_label"], "")
                } finally {
                    choosing.value = false
                }
                folder?.let { model.copyRecording(recording.id, it.toString(), includeText.value) }
            }
            copying.value = null
        }
    }
    deleting.value?.let { recording ->
        DesktopDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton({ model.deleteRecording(recording.id); deleting.value = null }, Modifier.testTag("recording-delete-confirm")) { Text(t["delete"]) }
            },
            dismissButton = { TextButton({ deleting.value = null }) { Text(t["cancel"]) } },
            title = { Text(t["call_history_delete"]) },
            onConfirm = { model.deleteRecording(recording.id); deleting.value = null },
        )
    }
}

/**
 * The search field over calls, notes and transcripts. It takes half the row on wide screens and
 * the whole row otherwise.
 */
@Composable
internal fun ConversationSearchField(model: DesktopModel, wide: Boolean, scope: BoxWithConstraintsScope, tag: String) {
    OutlinedTextField(
        value = model.conversationQuery,
        onValueChange = model::searchTranscripts,
        modifier = Modifier.width(if (wide) scope.maxWidth / 2 else scope.maxWidth).testTag(tag),
        singleLine = true,
        leadingIcon = { PhoneIcon(PhoneSymbol.SEARCH) },
    )
}
