package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plays from [ms] (slower when asked) and marks the new position. */
internal fun seek(
    model: DesktopModel,
    recording: DesktopRecording,
    following: MutableState<Boolean>,
    seekRequest: MutableIntState,
    position: MutableState<Long>,
    slow: MutableState<Boolean>,
    ms: Long,
    follow: Boolean,
) {
    following.value = follow
    position.value = ms
    seekRequest.intValue += 1
    model.playRecording(recording.id, ms, if (slow.value) 0.75f else 1f)
}

/** Stops playback, or resumes it where it was. */
internal fun togglePlayback(
    playing: Boolean,
    following: MutableState<Boolean>,
    seekRequest: MutableIntState,
    model: DesktopModel,
    recording: DesktopRecording,
    position: MutableState<Long>,
    slow: MutableState<Boolean>,
) {
    if (playing) model.stopPlayback()
    else seek(model, recording, following, seekRequest, position, slow, position.value, true)
}

/** Plays the segment again: the one being edited, else the one playing. */
internal fun restartSegment(
    shown: DesktopTranscript,
    editing: Boolean,
    currentSegment: Int,
    selectedSegment: MutableState<Int?>,
    model: DesktopModel,
    recording: DesktopRecording,
    following: MutableState<Boolean>,
    seekRequest: MutableIntState,
    position: MutableState<Long>,
    slow: MutableState<Boolean>,
) {
    val index = (if (editing) selectedSegment.value else null) ?: currentSegment
    val segment = shown.segments.getOrNull(index) ?: return
    selectedSegment.value = index
    seek(model, recording, following, seekRequest, position, slow, segment.startMs, !editing)
}

@Composable
internal fun TranscriptSegmentLabel(segment: DesktopTranscriptSegment, text: DesktopText, active: Boolean, rowContent: Color, colors: ColorScheme) {
    Text(
        "${formatDuration(segment.startMs / 1000)} · ${transcriptSpeaker(segment.speaker, text)}",
        color = if (active) rowContent else colors.primary,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun TranscriptSegmentText(segment: DesktopTranscriptSegment, tag: String) {
    Text(segment.text, Modifier.testTag(tag))
}

@Composable
internal fun TranscriptComparisonLabel(segment: DesktopTranscriptSegment, text: DesktopText) {
    Text("${formatDuration(segment.startMs / 1000)} · ${transcriptSpeaker(segment.speaker, text)}", style = MaterialTheme.typography.labelMedium)
}

/**
 * A recording's transcript beside its playback: the segment playing is marked and followed,
 * a segment click seeks there, and the primary version can be edited, compared with the
 * automatic text, copied or exported. With several versions, any can be made primary or deleted.
 */
@Composable
internal fun DesktopTranscriptDialog(
    model: DesktopModel,
    recording: DesktopRecording,
    transcript: DesktopTranscript,
    position: Long?,
    query: String,
    onClose: () -> Unit,
) {
    val text = model.text
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val chooseFile = LocalDesktopFileChooser.current
    val versions = model.transcriptVersions[recording.id]
    val draft = model.transcriptEditDraft?.takeIf { it.recordingId == recording.id }
    val editing = draft != null
    val version = versions?.versions?.firstOrNull { it.id == draft?.versionId } ?: versions?.primary
    val shown = version?.transcript ?: transcript
    val following = remember { mutableStateOf(true) }
    val seekRequest = remember { mutableIntStateOf(0) }
    val positionMs = remember(recording.id) { mutableStateOf(position ?: 0L) }
    val slow = remember { mutableStateOf(false) }
    val selectedSegment = remember { mutableStateOf<Int?>(null) }
    val comparing = remember { mutableStateOf(false) }
    val rowCenters = remember { mutableStateMapOf<Int, Float>() }
    val playing = model.playingRecording == recording.id
    LaunchedEffect(playing, seekRequest.intValue) {
        while (playing) {
            positionMs.value = model.playbackPositionMillis()
            delay(200)
        }
    }
    val currentSegment = shown.segments.indexOfLast { it.startMs <= positionMs.value }.coerceAtLeast(0)
    val scroll = rememberScrollState()
    LaunchedEffect(currentSegment, following.value) {
        if (following.value) rowCenters[currentSegment]?.let { center ->
            scroll.animateScrollTo((center - scroll.viewportSize / 2f).toInt().coerceAtLeast(0))
        }
    }
    val close = {
        model.cancelTranscriptEdit()
        onClose()
    }
    DesktopDialog(
        onDismissRequest = close,
        confirmButton = {
            if (draft != null) {
                TextButton(
                    { model.editTranscriptVersion(recording.id, draft.versionId, draft.values.map { it.text }) { model.cancelTranscriptEdit() } },
                    Modifier.testTag("transcript-save"),
                    enabled = !model.busy,
                ) { Text(text["save"]) }
            } else {
                TextButton(close, Modifier.testTag("transcript-close")) { Text(text["close"]) }
            }
        },
        dismissButton = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(TogglePlaybackAction(playing, following, seekRequest, model, recording, positionMs, slow), Modifier.testTag("transcript-play")) {
                    Text(text[if (playing) "common_stop" else "desktop_play"])
                }
                TextButton(
                    RestartSegmentAction(shown, editing, currentSegment, selectedSegment, model, recording, following, seekRequest, positionMs, slow),
                    Modifier.testTag("transcript-restart"),
                ) { Text(formatDuration(shown.segments.getOrNull(currentSegment)?.startMs?.div(1000) ?: 0)) }
                if (draft != null) {
                    TextButton({ model.cancelTranscriptEdit() }, Modifier.testTag("transcript-cancel-edit")) { Text(text["cancel"]) }
                } else if (version != null) {
                    TextButton({ model.beginTranscriptEdit(recording.id, version) }, Modifier.testTag("transcript-edit"), enabled = !model.busy) { Text(text["edit"]) }
                }
                if (version?.original != null) {
                    TextButton({ comparing.value = !comparing.value }, Modifier.testTag("transcript-compare")) { Text(text["desktop_transcription_compare"]) }
                    TextButton({ model.restoreTranscriptVersion(recording.id, version.id) }, Modifier.testTag("transcript-restore"), enabled = !model.busy && !editing) {
                        Text(text["desktop_transcription_restore"])
                    }
                }
                TextButton({ clipboard.setText(AnnotatedString(transcriptClipboardText(shown, text))) }, Modifier.testTag("transcript-copy")) { Text(text["ei_copy_label"]) }
                TextButton(
                    {
                        scope.launch {
                            chooseFile(DesktopFileDialogs.Mode.SAVE, text, text["export"], "${recording.id}.txt")?.let { path ->
                                model.exportTranscript(recording.id, path, if (path.toString().endsWith(".srt", true)) DesktopTranscriptFormat.SRT else DesktopTranscriptFormat.TXT)
                            }
                        }
                    },
                    Modifier.testTag("transcript-export"),
                ) { Text(text["export"]) }
            }
        },
        title = {
            Column {
                Text(model.contactName(recording.peer) ?: recording.peer ?: text["ca_caller"])
                Text(transcriptLanguageLabel(shown.metadata, text), style = MaterialTheme.typography.bodySmall)
                if (query.isNotBlank()) Text(query, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        },
        text = {
            // Each row compares with the automatic text of the same segment.
            val automatic = version?.original?.segments.orEmpty()
            Column {
                // Choosing a version makes it the primary one, which the dialog then shows.
                if (versions != null && versions.versions.size >= 2) {
                    Text(text["desktop_transcription_versions"], style = MaterialTheme.typography.titleSmall)
                    versions.versions.forEach { item ->
                        val created = conversationDate(item.createdAtMillis, text)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                item.id == versions.primaryId,
                                { model.makeTranscriptPrimary(recording.id, item.id) },
                                Modifier.testTag("transcript-version-${item.id}"),
                                enabled = !model.busy && !editing,
                            )
                            Text("$created · ${transcriptLanguageLabel(item.transcript.metadata, text)}", Modifier.weight(1f))
                            TextButton(
                                { model.deleteTranscriptVersion(recording.id, item.id) },
                                Modifier.testTag("transcript-version-delete-${item.id}"),
                                enabled = !model.busy && !editing,
                            ) { Text(text["delete"]) }
                        }
                    }
                    HorizontalDivider()
                }
                shown.segments.forEachIndexed { index, segment ->
                    val other = automatic.getOrNull(index)
                    DesktopTranscriptRow(
                        rowCenters, index, playing && index == currentSegment, MaterialTheme.colorScheme,
                        if (playing && index == currentSegment) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                        segment, selectedSegment, following, model, recording, positionMs, editing, draft?.values.orEmpty(),
                        seekRequest, slow, text, comparing, other, other != null && other.text != segment.text,
                    ).Content()
                }
            }
        },
        maxWidth = 900.dp,
        bodyScroll = scroll,
        onManualScroll = { following.value = false },
    )
}
