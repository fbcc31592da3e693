/*
 * Builds the desktop transcription screens: a settings section for the speech model and scheduling
 * options, a per-recording panel with transcribe, cancel and preview actions, and a dialog for
 * picking another language. Every user action calls back into DesktopModel, either saveSettings
 * with a settings copy that changes one transcription field, or one of its download, delete,
 * transcribe or cancel methods. The panels read what they show from the model's transcriptionState
 * (download state and job list), transcriptIds, transcriptMetadata and transcriptVersionCounts.
 * Menu and dialog visibility is kept in local remembered flags. Top-level helpers choose the
 * per-recording action key, build language labels and size text, and produce clipboard text.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * linkedMapOf keeps insertion order, so both dropdowns list the languages in this order with
 * "auto" last. Keys are the codes stored in settings and passed to transcribeRecording. Values are
 * the labels shown, except for "auto", which both menus replace with a localized string.
 */
val transcriptionLanguages = linkedMapOf(
    "pl" to "Polski",
    "en" to "English",
    "de" to "Deutsch",
    "fr" to "Français",
    "es" to "Español",
    "it" to "Italiano",
    "pt" to "Português",
    "uk" to "Українська",
    "zh" to "中文",
    "th" to "ไทย",
    "vi" to "Tiếng Việt",
    "cs" to "Čeština",
    "sk" to "Slovenčina",
    "auto" to "Auto",
)

/**
 * Each toggle and menu item saves a full settings copy in which only one transcription field
 * differs, so the other options keep their current values.
 */
@Composable
fun DesktopTranscriptionSettings(model: DesktopModel) {
    val text = model.text
    val options = model.settings.transcription
    val state = model.transcriptionState.model
    val available = model.transcriptionAvailable
    // The enable toggle only needs availability and a non-busy model, so the feature can be
    // switched on while the scheduling toggles, the language button and the download button stay
    // disabled until options.enabled is true.
    val controls = available && options.enabled && !model.busy
    HorizontalDivider()
    Text(text.get("desktop_transcription_title"), style = MaterialTheme.typography.titleMedium)
    Text(text.get("desktop_transcription_privacy"), style = MaterialTheme.typography.bodySmall)
    DesktopToggle(text.get("desktop_transcription_enable"), options.enabled, "transcription-enabled", available && !model.busy) { model.saveSettings(model.settings.copy(transcription = options.copy(enabled = it))) }
    if (!available) {
        // The reason is a text key; the admin-disabled key gets the error color and its own test
        // tag, and every other reason gets the muted color.
        val reason = model.transcriptionUnavailableReason
        Text(
            text.get(reason),
            modifier = Modifier.testTag(if (reason == "desktop_transcription_admin_disabled") "transcription-policy" else "transcription-unavailable"),
            color = if (reason == "desktop_transcription_admin_disabled") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The status key comes from the enum name in lowercase, so READY looks up
    // "desktop_transcription_model_ready"; each status value needs a matching text entry.
    Text(
        text.get("desktop_transcription_model_status", text.get("desktop_transcription_model_${state.status.name.lowercase()}")),
        modifier = Modifier.testTag("transcription-model-state"),
    )
    Text(
        text.get("desktop_transcription_model_size", transcriptionBytes(state.totalBytes, text)),
        modifier = Modifier.testTag("transcription-model-size"),
        style = MaterialTheme.typography.bodySmall,
    )
    // A null freeBytes means free space could not be measured, and a separate "unknown" text is
    // shown.
    val freeSpace = state.freeBytes?.let {
        text.get("desktop_transcription_free_space", transcriptionBytes(it, text))
    } ?: text.get("desktop_transcription_space_unknown")
    Text(freeSpace, modifier = Modifier.testTag("transcription-free-space"), style = MaterialTheme.typography.bodySmall)
    // The required-space line appears only until the model is READY. The shortage warning also
    // needs a known free space, so unknown space never shows it.
    if (state.status != DesktopTranscriptionModelStatus.READY) {
        Text(
            text.get("desktop_transcription_required_space", transcriptionBytes(state.requiredBytes, text)),
            style = MaterialTheme.typography.bodySmall,
        )
        if (state.freeBytes != null && !state.hasEnoughSpace) {
            Text(
                text.get("desktop_transcription_error_space"),
                modifier = Modifier.testTag("transcription-insufficient-space"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    if (state.status == DesktopTranscriptionModelStatus.DOWNLOADING) {
        LinearProgressIndicator(
            progress = {
                if (state.totalBytes > 0L) {
                    (state.downloadedBytes.toFloat() / state.totalBytes).coerceIn(0f, 1f)
                } else {
                    0f
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("transcription-download-progress"),
        )
        Text(
            text.get(
                "desktop_transcription_download_size",
                transcriptionBytes(state.downloadedBytes, text),
                transcriptionBytes(state.totalBytes, text),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    } else if (state.status == DesktopTranscriptionModelStatus.VERIFYING) {
        // Verification has no byte count, so the bar has no progress value here.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // The extra message is skipped when it is blank or is the same status key already shown above,
    // which avoids printing the status twice.
    state.message.takeIf {
        it.isNotBlank() &&
            it != "desktop_transcription_model_${state.status.name.lowercase()}"
    }
        ?.let {
            Text(
                transcriptionMessage(it, text),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    // Only the download button inside uses controls; the cancel and delete buttons ignore it.
    TranscriptionModelActions(
        state = state,
        enabled = controls,
        download = model::downloadTranscriptionModel,
        cancel = model::cancelTranscriptionDownload,
        deleteModel = model::deleteTranscriptionModel,
        text = text,
    )
    Text(text.get("desktop_transcription_download_note"), style = MaterialTheme.typography.bodySmall)
    DesktopToggle(text.get("desktop_transcription_automatic"), options.automatic, "transcription-automatic", controls) { model.saveSettings(model.settings.copy(transcription = options.copy(automatic = it))) }
    DesktopToggle(text.get("desktop_transcription_ac"), options.onlyOnAc, "transcription-ac", controls) { model.saveSettings(model.settings.copy(transcription = options.copy(onlyOnAc = it))) }
    DesktopToggle(text.get("desktop_transcription_idle"), options.onlyWhenIdle, "transcription-idle", controls) { model.saveSettings(model.settings.copy(transcription = options.copy(onlyWhenIdle = it))) }
    Text(text.get("desktop_transcription_call_pause"), style = MaterialTheme.typography.bodySmall)
    Text(text.get("desktop_transcription_language"), style = MaterialTheme.typography.titleSmall)
    // Menu visibility lives only in this composable and starts closed each time it enters the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("transcription-language"),
            enabled = controls,
        ) {
            Text(
                if (options.language == "auto") {
                    text.get("desktop_transcription_language_auto")
                } else {
                    // A stored code missing from the map still shows "Polski", while the saved
                    // setting itself is left unchanged.
                    transcriptionLanguages[options.language] ?: "Polski"
                },
            )
        }
        // Choosing an item closes the menu first, then saves the chosen code.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            transcriptionLanguages.forEach { (code, name) ->
                DropdownMenuItem(
                    text = { Text(if (code == "auto") text.get("desktop_transcription_language_auto") else name) },
                    onClick = {
                        expanded = false
                        model.saveSettings(model.settings.copy(transcription = options.copy(language = code)))
                    },
                    modifier = Modifier.testTag("transcription-language-$code"),
                )
            }
        }
    }
}

/**
 * While downloading or verifying, the only button is cancel, and it is always clickable. In any
 * other state, a download button appears unless the model is READY, and a delete button appears
 * when the model is READY or partly downloaded. Delete goes through a confirmation dialog driven
 * by the local confirm flag.
 */
@Composable
private fun TranscriptionModelActions(
    state: DesktopTranscriptionModelState,
    enabled: Boolean,
    download: () -> Unit,
    cancel: () -> Unit,
    deleteModel: () -> Unit,
    text: DesktopText,
) {
    var confirm by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state.status) {
            DesktopTranscriptionModelStatus.DOWNLOADING,
            DesktopTranscriptionModelStatus.VERIFYING,
            -> OutlinedButton(
                onClick = cancel,
                modifier = Modifier.testTag("transcription-download-cancel"),
            ) { Text(text.get("desktop_transcription_cancel_download")) }
            else -> {
                if (state.status != DesktopTranscriptionModelStatus.READY) {
                    OutlinedButton(
                        onClick = download,
                        modifier = Modifier.testTag("transcription-download"),
                        enabled = enabled && state.hasEnoughSpace,
                    ) {
                        Text(
                            text.get(
                                if (state.downloadedBytes > 0L) {
                                    "desktop_transcription_resume"
                                } else {
                                    "desktop_transcription_download"
                                },
                            ),
                        )
                    }
                }
                // Partial data also counts, so a stopped download can be deleted without being
                // finished.
                if (state.status == DesktopTranscriptionModelStatus.READY || state.downloadedBytes > 0L) {
                    TextButton(
                        onClick = { confirm = true },
                        modifier = Modifier.testTag("transcription-model-delete"),
                    ) { Text(text.get("desktop_transcription_delete_model")) }
                }
            }
        }
    }
    // Both buttons and the dismiss request clear confirm, and the confirm button clears it before
    // calling deleteModel.
    if (confirm) {
        DesktopDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        deleteModel()
                    },
                    modifier = Modifier.testTag("transcription-model-delete-confirm"),
                ) { Text(text.get("desktop_transcription_delete_confirm")) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(text.get("desktop_transcription_cancel")) } },
            title = { Text(text.get("desktop_transcription_delete_model")) },
            text = { Text(text.get("desktop_transcription_delete_model_note")) },
        )
    }
}

/**
 * Shows transcript info and actions for one recording. The order matters: language label and
 * preview come first, the action row may be cut off by an early return, then come the hints, the
 * language dialog and the latest job's status.
 */
@Composable
fun DesktopRecordingTranscription(
    model: DesktopModel,
    recording: DesktopRecording,
    preview: () -> Unit,
    openSettings: () -> Unit,
) {
    val text = model.text
    val allowed = model.transcriptionAllowed(recording)
    val available = model.transcriptIds.contains(recording.id)
    // lastOrNull keeps only the latest job for this recording when the list holds several.
    val job = model.transcriptionState.jobs.lastOrNull { it.id == recording.id }
    // While the job is queued, waiting or running, one cancel button replaces the transcribe and
    // other-language buttons.
    val active =
        job?.state == DesktopTranscriptionJobState.QUEUED ||
            job?.state == DesktopTranscriptionJobState.WAITING ||
            job?.state == DesktopTranscriptionJobState.RUNNING
    val metadata = model.transcriptMetadata[recording.id]
    // Transcribing needs permission for this recording, the feature switched on and a READY model;
    // otherwise the buttons show but are disabled.
    val enabled = allowed && model.settings.transcription.enabled && model.transcriptionState.model.status == DesktopTranscriptionModelStatus.READY
    val actionTextKey = transcriptionAction(
        hasTranscript = available,
        state = job?.state,
        metadata = metadata,
        currentModel = model.transcriptionState.model.modelIdentity,
    )
    // Keying remember on recording.id resets the dialog flag when this slot is reused for a
    // different recording.
    var chooseLanguage by remember(recording.id) { mutableStateOf(false) }
    metadata?.let {
        Text(
            transcriptLanguageLabel(it, text),
            modifier = Modifier.testTag("transcript-language-${recording.id}"),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    if (available) {
        // A count is shown only from 2 upward, so a single version shows no count.
        model.transcriptVersionCounts[recording.id]?.takeIf { it >= 2 }?.let {
            Text(
                "${text.get("desktop_transcription_versions")}: $it",
                modifier = Modifier.testTag("transcript-version-count-${recording.id}"),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The button is disabled only while this recording's transcript is loading, and its label
        // switches to a loading text.
        OutlinedButton(
            onClick = preview,
            modifier = Modifier.fillMaxWidth().testTag("transcript-preview-${recording.id}"),
            enabled = model.transcriptLoadingId != recording.id,
        ) {
            Text(
                text.get(
                    if (model.transcriptLoadingId == recording.id) {
                        "desktop_transcription_loading"
                    } else {
                        "desktop_transcription_preview"
                    },
                ),
            )
        }
    }
    // Without an entitled account only an existing transcript is worth showing.
    if (model.accounts.none { DesktopRecordings.entitlement(it).available } && !available) {
        // At this point the language label and preview button have already been drawn.
        return
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (active) {
            TextButton(
                onClick = { model.cancelTranscription(recording.id) },
                modifier = Modifier.testTag("transcription-cancel-${recording.id}"),
            ) { Text(text.get("desktop_transcription_cancel")) }
        } else {
            // A null key means nothing to offer, for example a current transcript with an
            // unchanged model, so no main button appears.
            actionTextKey?.let {
                OutlinedButton(
                    onClick = {
                        model.transcribeRecording(
                            recording.id,
                            if (it == "desktop_transcription_retry") {
                                job?.language
                            } else {
                                metadata?.requestedLanguage
                            },
                        )
                    },
                    modifier = Modifier.testTag("transcribe-${recording.id}"),
                    enabled = enabled,
                ) { Text(text.get(it)) }
            }
            if (available) {
                TextButton(
                    onClick = { chooseLanguage = true },
                    modifier = Modifier.testTag("transcript-other-language-${recording.id}"),
                    enabled = enabled,
                ) { Text(text.get("desktop_transcription_other_language")) }
            }
        }
    }
    // The model-changed note goes with the "again" key, the only case where the action follows a
    // model change.
    if (actionTextKey == "desktop_transcription_again") {
        Text(text.get("desktop_transcription_model_changed"), style = MaterialTheme.typography.bodySmall)
    }
    // Confirming closes the dialog and then starts a new transcription with the chosen code.
    if (chooseLanguage) {
        TranscriptionLanguageDialog(
            text = text,
            defaultLanguage = model.settings.transcription.language,
            previousLanguage = metadata?.requestedLanguage,
            dismiss = { chooseLanguage = false },
            confirm = {
                chooseLanguage = false
                model.transcribeRecording(recording.id, it)
            },
        )
    }
    // Only one hint shows: the permission reason comes first, and the settings hint with a link
    // appears only for allowed recordings.
    if (!allowed) {
        Text(text.get(model.transcriptionUnavailableReason), style = MaterialTheme.typography.bodySmall)
    } else if (!model.settings.transcription.enabled || model.transcriptionState.model.status != DesktopTranscriptionModelStatus.READY) {
        Text(text.get("desktop_transcription_settings_hint"), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = openSettings, modifier = Modifier.testTag("transcription-open-settings-${recording.id}")) { Text(text.get("desktop_transcription_open_settings")) }
    }
    job?.let {
        // The job state text key is built like the model status key, for example FAILED gives
        // "desktop_transcription_job_failed".
        Text(
            text.get("desktop_transcription_job_${it.state.name.lowercase()}"),
            modifier = Modifier.testTag("transcription-job-${recording.id}"),
        )
        if (it.state == DesktopTranscriptionJobState.RUNNING) {
            LinearProgressIndicator(
                progress = { it.progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().testTag("transcription-progress-${recording.id}"),
            )
            // The percentage is truncated, so a progress of 0.999 shows 99.
            Text(
                text.get("desktop_transcription_progress", (it.progress * 100).toInt()),
                style = MaterialTheme.typography.bodySmall,
            )
            // Negative estimates are clamped to zero, and a null estimate shows the pending text.
            Text(
                it.remainingSeconds?.let { seconds ->
                    text.get("desktop_transcription_eta", formatDuration(seconds.coerceAtLeast(0L)))
                } ?: text.get("desktop_transcription_eta_pending"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The job message is filtered like the model message: blank text or a repeat of the state
        // key is not shown.
        it.message?.takeIf { message ->
            message.isNotBlank() &&
                message != "desktop_transcription_job_${it.state.name.lowercase()}"
        }
            ?.let {
                Text(
                    transcriptionMessage(it, text),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
    }
}

/**
 * The order of branches decides the key. FAILED comes first, so a failed job gives "retry" even
 * when a transcript exists. For example, hasTranscript=false with state=null gives "transcribe",
 * and hasTranscript=true with metadata reporting a changed model gives "again". A RUNNING job
 * without a transcript also gives "transcribe", but the caller hides that button while the job is
 * active.
 */
fun transcriptionAction(
    hasTranscript: Boolean,
    state: DesktopTranscriptionJobState?,
    metadata: DesktopTranscriptMetadata?,
    currentModel: String,
): String? = when {
    state == DesktopTranscriptionJobState.FAILED -> "desktop_transcription_retry"
    !hasTranscript -> "desktop_transcription_transcribe"
    metadata?.modelChanged(currentModel) == true -> "desktop_transcription_again"
    else -> null
}

fun transcriptLanguageLabel(metadata: DesktopTranscriptMetadata, text: DesktopText): String {
    // A stored language of "auto" means no language was detected, so a fixed "unknown" text is
    // returned.
    if (metadata.language == "auto") return text.get("desktop_transcription_detected_unknown")
    val language = transcriptionLanguageName(metadata.language, text)
    return if (metadata.automaticallyDetected) {
        "$language · ${text.get("desktop_transcription_detected")}"
    } else {
        language
    }
}

/**
 * The label is the upper-cased code plus the display name in the UI locale, for example "de" in an
 * English locale gives "DE · German".
 */
fun transcriptionLanguageName(code: String, text: DesktopText): String =
    if (code == "auto") {
        text.get("desktop_transcription_language_auto")
    } else {
        "${code.uppercase()} · ${Locale.forLanguageTag(code).getDisplayLanguage(text.locale())}"
    }

/**
 * The selection starts at the default language from settings. Next is disabled only while the
 * selection equals the previously requested language, so a null previous language never disables
 * it. Cancel and dismiss call dismiss without changing anything.
 */
@Composable
fun TranscriptionLanguageDialog(
    text: DesktopText,
    defaultLanguage: String,
    previousLanguage: String?,
    dismiss: () -> Unit,
    confirm: (String) -> Unit,
) {
    var selected by remember { mutableStateOf(defaultLanguage) }
    var expanded by remember { mutableStateOf(false) }
    DesktopDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = { confirm(selected) },
                modifier = Modifier.testTag("transcript-language-next"),
                enabled = selected != previousLanguage,
            ) { Text(text.get("desktop_transcription_next")) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(text.get("desktop_transcription_cancel")) } },
        title = { Text(text.get("desktop_transcription_other_language")) },
        text = {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { expanded = true },
                    modifier = Modifier.testTag("transcript-language-choice"),
                ) { Text(transcriptionLanguageName(selected, text)) }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    transcriptionLanguages.forEach { (code, name) ->
                        DropdownMenuItem(
                            text = { Text(if (code == "auto") text.get("desktop_transcription_language_auto") else name) },
                            onClick = { selected = code; expanded = false },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Each segment becomes one line. Start times are converted from milliseconds to whole seconds by
 * integer division, so 61_500 ms passes 61 to formatDuration.
 */
fun transcriptClipboardText(transcript: DesktopTranscript, text: DesktopText): String =
    transcript.segments.joinToString("\n") {
        "[${formatDuration(it.startMs / 1000)}] ${transcriptSpeaker(it.speaker, text)}: ${it.text}"
    }

/**
 * Only LOCAL maps to the "me" label; every other speaker value gets the "other" label.
 */
fun transcriptSpeaker(speaker: DesktopTranscriptSpeaker, text: DesktopText): String =
    text.get(if (speaker == DesktopTranscriptSpeaker.LOCAL) "desktop_transcription_me" else "desktop_transcription_other")

/**
 * Sizes are shown in MiB with one decimal in the UI locale, and negative values are clamped to
 * zero; for example, 1_572_864 bytes gives "1.5 MiB", with a decimal comma in locales that use
 * one.
 */
private fun transcriptionBytes(bytes: Long, text: DesktopText): String =
    String.format(text.locale(), "%.1f MiB", bytes.coerceAtLeast(0) / 1_048_576.0)

/**
 * Messages with the transcription key prefix are looked up as text keys, and any other message is
 * shown as written.
 */
private fun transcriptionMessage(message: String, text: DesktopText): String =
    if (message.startsWith("desktop_transcription_")) text.get(message) else message
