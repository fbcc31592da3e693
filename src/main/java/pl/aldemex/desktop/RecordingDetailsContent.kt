/*
 * Draws one saved recording in a list column as a collapsible conversation row with a play or stop
 * button and an optional transcript-search hit. When expanded, it adds a scrub slider, a note
 * button, the transcription panel, the copy, save and delete actions, and the file details. Which
 * row is open is shared state: the row writes its own id into expandedRecording, or null, so the
 * caller holds the open id. Playback comes in as the playing flag, the position is polled from the
 * model, and seeks go through playRecording with seekMs. Copy and delete only place the recording
 * in the copying or deleting state, while save runs prepareRecording, the chooser and
 * writeRecordingBundle in that order on the given scope.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.ui.PhoneIcon
import androidx.compose.ui.Alignment
import androidx.compose.material3.IconButton
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pl.aldemex.sip.ui.PhoneSymbol

/**
 * A saved recording as a [DesktopConversationRow]. The name/time stay visible when collapsed;
 * toggling the row expands it to show the playback controls, the note, the transcription,
 * copy/save/delete and the file details.
 */
@Composable
internal fun ColumnScope.RecordingDetailsContent(
    model: DesktopModel,
    recording: DesktopRecording,
    expanded: Boolean,
    peer: String?,
    t: DesktopText,
    direction: DesktopCallDirection?,
    note: String?,
    badge: String?,
    expandedRecording: MutableState<String?>,
    editing: MutableState<DesktopRecording?>,
    playing: Boolean,
    query: String,
    openSettings: () -> Unit,
    includeText: MutableState<Boolean>,
    scope: CoroutineScope,
    chooseFile: suspend (DesktopFileDialogs.Mode, DesktopText, String, String) -> Path?,
    choosing: MutableState<Boolean>,
    copying: MutableState<DesktopRecording?>,
    deleting: MutableState<DesktopRecording?>,
) {
        // The shared state holds a single id, so expanding this row replaces whatever id was open,
        // and collapsing clears it to null.
        val onToggle = { expandedRecording.value = if (expanded) null else recording.id }
        // The title falls back from the contact name to the raw peer and then to the localized
        // generic caller text, which is used when peer is null.
        val name = model.contactName(peer) ?: peer ?: t.get("ca_caller")
        // Short localized date and time in the text's locale and the system time zone, built from
        // the recording's start in epoch milliseconds.
        val date = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(t.locale())
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(recording.startedAtMillis))
        // Durations are shown in whole seconds because the integer division truncates, so 61999 ms
        // becomes 61 s.
        val meta = "$date · ${formatDuration(recording.durationMs / 1000)}"
        // A null direction means no call direction is known, so the row gets the generic record
        // symbol and, below, the generic recording label.
        val icon = when (direction) {
            DesktopCallDirection.INCOMING -> PhoneSymbol.INCOMING
            DesktopCallDirection.OUTGOING -> PhoneSymbol.OUTGOING
            null -> PhoneSymbol.RECORD
        }
        val label = when (direction) {
            DesktopCallDirection.INCOMING -> t.get("ac_incoming")
            DesktopCallDirection.OUTGOING -> t.get("ac_outgoing")
            null -> t.get("ac_recording")
        }
        val noteContentDescription = "recording-note-preview-${recording.id}"
        DesktopConversationRow(
            model = model,
            expanded = expanded,
            onToggle = onToggle,
            testTagId = "recording-details-${recording.id}",
            title = name,
            meta = meta,
            icon = icon,
            iconDescription = label,
            note = note,
            noteContentDescription = noteContentDescription,
            onEditNote = { editing.value = recording },
            badge = badge,
        ) {
            // The play or stop button is the row's trailing content, so it stays reachable while
            // the row is collapsed.
            DesktopRecordingPlayButton(playing, model, recording, t)
        }
        // The search hit sits outside the expanded block, so it shows even on a collapsed row.
        // With no entry for this id, nothing is drawn.
        val snippet = model.transcriptSearchMatches[recording.id]
        if (snippet != null) {
            DesktopSearchSnippet(
                snippet.text,
                query,
                Modifier
                    .padding(horizontal = 44.dp)
                    .testTag("recording-transcript-hit-${recording.id}")
                    .semantics {
                        // The spoken text joins the localized match label, the hit's start in
                        // whole seconds and the snippet itself.
                        contentDescription = "${t.get("call_search_match_transcript")} · ${formatDuration(snippet.startMs / 1000)}: ${snippet.text}"
                    }
                    .clickable(role = Role.Button) {
                        // Clicking the snippet previews the transcript from the hit's start rather
                        // than from the beginning.
                        model.previewTranscript(recording.id, startOffsetMs = snippet.startMs)
                    },
                1,
            )
        }

        if (expanded) {
            Column(
                Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The raw peer is shown here only when the title replaced it with a contact name.
                // Otherwise the title already shows the peer or the fallback.
                if (peer != null && model.contactName(peer) != null) {
                    Text(peer)
                }
                // Playback position (elapsed / total) with scrubbing; the seek is applied when
                // the drag ends.
                var positionMs by remember(recording.id) { mutableStateOf(0L) }
                // scrubMs is non-null only during a drag. Both states are keyed on recording.id,
                // so they reset when this slot shows a different recording.
                var scrubMs by remember(recording.id) { mutableStateOf<Float?>(null) }

                // The position returns to 0 whenever the recording or the playing flag changes,
                // and follows the player while this recording plays.
                LaunchedEffect(recording.id, playing) {
                    positionMs = 0L
                    // Because playing is an effect key, a change relaunches the effect. When it
                    // turns false, the position resets to 0 and the loop is skipped, which stops
                    // polling.
                    while (playing) {
                        // Reads the player's position every 200 ms; this row uses the value only
                        // while its own playing flag is true.
                        positionMs = model.playbackPositionMillis()
                        delay(200)
                    }
                }
                // While dragging, the slider follows the drag value instead of the polled
                // position, so polling cannot pull the thumb back mid-drag.
                val sliderMs = scrubMs ?: positionMs.toFloat()
                // The upper bound is at least 1, so a zero-length recording gets the range 0..1
                // rather than an empty one; the slider is disabled then anyway.
                Slider(
                    value = sliderMs,
                    onValueChange = { scrubMs = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("recording-progress-${recording.id}"),
                    enabled = recording.durationMs > 0,
                    valueRange = 0f..recording.durationMs.coerceAtLeast(1L).toFloat(),
                    onValueChangeFinished = {
                        val selected = scrubMs
                        if (selected != null) {
                            // The seek is sent only on release, as a playRecording call with the
                            // chosen millisecond. Clearing scrubMs afterwards hands the slider
                            // back to the polled position.
                            model.playRecording(recording.id, seekMs = selected.toLong())
                        }
                        scrubMs = null
                    },
                )
                // The label uses the same source as the slider, so it tracks the drag, truncated
                // to whole seconds.
                val shownMs = scrubMs?.toLong() ?: positionMs
                Text(
                    "${formatDuration(shownMs / 1000)} / ${formatDuration(recording.durationMs / 1000)}",
                    modifier = Modifier.testTag("recording-position-${recording.id}"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // A note button in the expanded panel, besides the note preview in the row.
                TextButton(
                    onClick = { editing.value = recording },
                    modifier = Modifier.testTag("recording-note-${recording.id}"),
                ) { Text(t.get("call_note")) }
                // On-device transcription of this recording.
                DesktopRecordingTranscription(model, recording, preview = { model.previewTranscript(recording.id) }, openSettings = openSettings)
                // FlowRow wraps the checkbox and buttons onto further lines when the panel is too
                // narrow for one row.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DesktopRecordingActions(
                        recording = recording,
                        model = model,
                        include = includeText,
                        scope = scope,
                        chooseFile = chooseFile,
                        t = t,
                        choosing = choosing,
                        copying = copying,
                        deleting = deleting,
                    )
                }
                // Size in whole KiB by integer division: 1500 bytes shows 1 KiB, and anything
                // under 1024 bytes shows 0 KiB.
                Text(
                    "${recording.id} · ${recording.bytes / 1024} KiB",
                    modifier = Modifier.testTag("recording-file-${recording.id}"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
}

/** The transcript-inclusion choice and the copy, save and delete actions. */
@Composable
private fun DesktopRecordingActions(
    recording: DesktopRecording,
    model: DesktopModel,
    include: MutableState<Boolean>,
    scope: CoroutineScope,
    chooseFile: suspend (DesktopFileDialogs.Mode, DesktopText, String, String) -> Path?,
    t: DesktopText,
    choosing: MutableState<Boolean>,
    copying: MutableState<DesktopRecording?>,
    deleting: MutableState<DesktopRecording?>,
) {
    DesktopTranscriptIncludeCheckbox(recording, include, t)
    // Copy only marks the recording in the shared copying state, and only when nothing is pending.
    // A second click while a copy is pending is ignored, and the copy itself is left to whoever
    // observes that state.
    TextButton(
        onClick = { if (copying.value == null) copying.value = recording },
        modifier = Modifier.testTag("recording-copy-${recording.id}"),
    ) { Text(t.get("ei_copy_label")) }
    TextButton(onClick = {
        if (saveChooserFree(choosing, t)) {
            scope.launch {
                // The bundle is prepared before the dialog opens, because its base name and
                // extension make the chooser's proposed file name. include.value is read at that
                // moment. If the chooser returns null, nothing is written.
                val bundle = model.prepareRecording(recording.id, include.value)
                // The proposed file name is the bundle's base name joined to its extension with a
                // dot, and the dialog title reuses the button's own text.
                val chosen = chooseFile(DesktopFileDialogs.Mode.SAVE, t, t.get("ei_save_file"), "${bundle.fileBaseName}.${bundle.fileExtension}")
                if (chosen != null) model.writeRecordingBundle(chosen, bundle)
            }
        }
    }) { Text(t.get("ei_save_file")) }
    // Delete, like copy, only marks the recording in the shared deleting state when none is
    // pending, leaving any confirmation and removal to its observer.
    TextButton(
        onClick = { if (deleting.value == null) deleting.value = recording },
        modifier = Modifier.testTag("recording-delete-${recording.id}"),
    ) { Text(t.get("call_history_delete")) }
}

/** The row's play or stop button. */
@Composable
private fun DesktopRecordingPlayButton(playing: Boolean, model: DesktopModel, recording: DesktopRecording, t: DesktopText) {
    // A single button toggles: while playing it stops playback, and otherwise it plays this
    // recording from the start position the model chooses.
    IconButton(
        onClick = { if (playing) model.stopPlayback() else model.playRecording(recording.id) },
        modifier = Modifier.testTag("recording-play-${recording.id}"),
    ) {
        // The symbol and the spoken label switch together, so the accessible text always matches
        // the shown icon.
        PhoneIcon(if (playing) PhoneSymbol.STOP else PhoneSymbol.PLAY, t.get(if (playing) "common_stop" else "desktop_play"))
    }
}

/** Whether copies and saved files take the transcript along; offered only when one exists. */
@Composable
private fun DesktopTranscriptIncludeCheckbox(recording: DesktopRecording, include: MutableState<Boolean>, t: DesktopText) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox writes straight into the caller's include state, which the save coroutine
        // reads when it prepares the bundle.
        Checkbox(include.value, { include.value = it }, Modifier.testTag("recording-include-text-${recording.id}"))
        Text(t.get("desktop_include_transcript"))
    }
}

/** False while a file chooser is already open, so a second one is not started. */
private fun saveChooserFree(choosing: MutableState<Boolean>, t: DesktopText): Boolean = !choosing.value
