package pl.aldemex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import pl.aldemex.sip.product.ProductAccountEntry
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductServiceProfile

class DesktopModel(
    private val store: DesktopStore,
    private val autoConnect: Boolean,
    private val recordingStore: DesktopRecordings,
) : AutoCloseable {
    var accounts by mutableStateOf<List<DesktopAccount>>(emptyList())
        private set
    var defaultAccountId by mutableStateOf<String?>(null)
        private set
    var recordings by mutableStateOf<List<DesktopRecording>>(emptyList())
        private set
    val transcriptMetadata = mutableMapOf<String, DesktopTranscriptMetadata>()
    var message by mutableStateOf("")
        private set
    private var connectAfterSave: String? = null
    var history by mutableStateOf<List<DesktopHistoryEntry>>(emptyList())
        private set
    var latestMissed by mutableStateOf<DesktopHistoryEntry?>(null)
        private set
    private var connectionDesired = false

    fun saveCallNote(entry: DesktopHistoryEntry, note: String, saved: () -> Unit = {}) {
        // A note on the call in progress may have no stored history row yet, so only that entry
        // may be created on save. Older entries are only updated.
        val createIfMissing = call.inCall && call.historyId == entry.id
        work {
            val updated = store.saveNote(entry, note, createIfMissing)
            ui {
                history = updated
                saved()
            }
        }
    }

    fun historyForRecording(recording: DesktopRecording): DesktopHistoryEntry? =
        desktopHistoryForRecording(recording, history)

    /**
     * The recording's own note wins. Otherwise the linked history note is used, and an empty
     * string stands for no note.
     */
    fun recordingNote(recording: DesktopRecording): String =
        recording.note ?: historyForRecording(recording)?.note.orEmpty()

    fun saveRecordingNote(recording: DesktopRecording, note: String, saved: () -> Unit = {}) {
        val entry = historyForRecording(recording)
        work {
            // A recording linked to a history entry keeps its note on that entry, and its own note
            // is cleared so the two never disagree. An unlinked recording stores the note itself.
            val updatedHistory = if (entry != null) {
                val result = store.saveNote(entry, note)
                recordingStore.saveNote(recording.id, null)
                result
            } else {
                recordingStore.saveNote(recording.id, note)
                store.loadHistory()
            }
            val updatedRecordings = recordingStore.list()
            ui {
                history = updatedHistory
                recordings = updatedRecordings
                saved()
            }
        }
    }

    fun deleteHistory(id: String) = work {
        val updated = store.deleteHistory(id)
        ui {
            history = updated
            // The missed-call banner is cleared only when it points at the deleted entry.
            if (latestMissed?.id == id) latestMissed = null
        }
    }
    internal fun recordingTextHeader(recording: DesktopRecording): String {
        val entry = historyForRecording(recording)
        val number = recordingPeer(recording).first
        val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(text.locale())
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(entry?.startedAtMillis ?: recording.startedAtMillis))
        val person = listOfNotNull(contactName(number), number)
            .distinct()
            .joinToString(" · ")
            .ifBlank { text.get("ca_caller") }
        val metadata = transcriptMetadata[recording.id]?.let {
            buildString {
                append(it.language)
                // The detected marker is added only when the language was picked automatically, so
                // the stored language is the detected one.
                if (it.requestedLanguage == "auto") append(" · ").append(text.get("desktop_transcription_detected"))
            }
        }
        return listOf(
            time,
            person,
            text.get("ca_duration", formatDuration(entry?.durationSeconds ?: (recording.durationMs / 1000))),
            metadata?.let { text.get("desktop_transcription_language") + ": " + it },
            recordingNote(recording).takeIf { it.isNotBlank() }?.let { text.get("call_note") + ": " + it },
        ).filterNotNull().joinToString("\n")
    }

    fun clearHistory() = work {
        store.clearHistory()
        ui {
            history = emptyList()
            latestMissed = null
        }
    }

    private fun existing(account: DesktopAccount) = StartCodeImport.Existing(
        ProductAccountEntry(
            settings = account.settings,
            displayName = displayName(account),
            default = account.id == defaultAccountId,
            server = account.server,
            port = account.port.toString(),
        ),
        account.login,
    )

    fun preview(raw: String) = StartCodeImport.preview(raw, accounts.map(::existing))

    fun previewText(p: StartCodeImport.Preview) = when (p) {
        is StartCodeImport.Rejected -> p.message
        is StartCodeImport.New -> listOf(
            text.get("ca_service", p.settings.serviceProfile.label),
            p.settings.label,
            if (p.settings.serviceProfile == ProductServiceProfile.OTOTELEFON) ""
                else text.get("ca_server_port", p.server, p.port),
            text.get("ca_username") + ": " + p.draft.login,
            if (p.draft.managedPassword) text.get("ca_password_set_by_your_provider") else "",
            p.draft.options.numberSummary(),
            p.draft.options.recordingPolicyNotice(),
            p.draft.options.transcriptionPolicyNotice(),
        )
            .filterNotNull()
            .filter { it.isNotBlank() }.joinToString("\n\n")
        is StartCodeImport.Update -> p.updates.joinToString("\n\n") { updatePreviewText(it) }
    }

    fun confirmImport(p: StartCodeImport.Preview, password: String, selectedAccountId: String? = null, onSaved: () -> Unit) {
        // Imports are refused while another account operation is running, and the message tells
        // the user to wait.
        if (!canManageAccounts) { message = text.get("pr_wait_for_the_current_account_operation"); return }
        if (p is StartCodeImport.New && p.needsPassword) ProductAccountManagement.credentialsError(p.draft.login, password, false, true)?.let {
            message = it
            return
        }
        work {
            val confirmed = when (p) {
                is StartCodeImport.New -> {
                    // Re-check the saved accounts for the same login and server.
                    require(store.loadAccounts().none { it.login == p.draft.login && it.server == p.server })
                    StartCodeImport.confirmedNew(p, password)
                }
                is StartCodeImport.Update -> {
                    // An explicit selection wins. Otherwise the target is inferred only when the
                    // update names exactly one account, and anything else fails.
                    val target = selectedAccountId ?: p.updates.singleOrNull()?.before?.accountId
                        ?: error("Choose an account")
                    val account = store.loadAccounts().firstOrNull { it.id == target } ?: error("Account gone")
                    StartCodeImport.confirmedUpdate(p, target, existing(account))
                }
                else -> null
            } ?: error("Invalid import confirmation")
            val next = DesktopAccount(
                id = confirmed.settings.accountId,
                serviceProfile = confirmed.settings.serviceProfile,
                login = confirmed.login,
                server = confirmed.server,
                port = confirmed.port.toInt(),
                displayName = confirmed.settings.label,
                managedPassword = confirmed.settings.managedPassword,
                settings = confirmed.settings,
            )
            val secret = confirmed.password?.toCharArray()
            // The plaintext password is copied into a char array so it can be zeroed in finally,
            // even when saveAccount throws.
            try { store.saveAccount(next, secret) } finally { secret?.fill('\u0000') }
            val loaded = store.loadAccounts()
            ui {
                accounts = loaded
                // A default that is already set is kept. Only when none exists does the first
                // loaded account become the default, so the first import sets it.
                defaultAccountId = defaultAccountId ?: loaded.firstOrNull()?.id
                refreshDiscovery()
                // Connecting is deferred through connectAfterSave rather than started here. It
                // happens only if auto-connect is on or the user already wanted a connection.
                if (autoConnect || connectionDesired) connectAfterSave = next.id
                onSaved()
            }
        }
    }

    fun historyLabel(entry: DesktopHistoryEntry) = text.get(
        when {
            // Missed, blocked and do-not-disturb are checked before direction, so they label calls
            // in either direction. An outgoing call that was not answered is shown as failed.
            entry.outcome == DesktopCallOutcome.MISSED -> "pr_missed"
            entry.outcome == DesktopCallOutcome.BLOCKED -> "pr_blocked"
            entry.outcome == DesktopCallOutcome.DO_NOT_DISTURB -> "pr_do_not_disturb"
            entry.direction == DesktopCallDirection.OUTGOING && entry.outcome == DesktopCallOutcome.ANSWERED -> "pr_outgoing"
            entry.direction == DesktopCallDirection.OUTGOING -> "ca_call_failed"
            entry.outcome == DesktopCallOutcome.ANSWERED -> "pr_incoming_answered"
            entry.outcome == DesktopCallOutcome.REJECTED ->
                "pr_incoming_rejected"
            else -> "pr_incoming_interrupted"
        },
    ).replaceFirstChar { if (it.isLowerCase()) it.titlecase(text.locale()) else it.toString() }
}
