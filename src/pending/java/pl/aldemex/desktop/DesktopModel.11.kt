package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.Executors
import kotlin.io.use
import kotlin.jvm.Volatile

class DesktopModel(
    private val recordingStore: DesktopRecordings,
    private val contactsStore: DesktopContactsStore,
) : AutoCloseable {
    private val transcriptReader = Executors.newSingleThreadScheduledExecutor { Thread(it, "telefon-transcripts") }
    private var messageFromCall = false
    @Volatile
    private var closed = false
    private var transcriptSearchQuery = ""
    @Volatile
    private var transcriptIndexRevision = 0L
    private var playbackRequest = 0L
    private val player = DesktopPlayback()

    private fun readTranscriptMetadata(ids: Set<String>): Map<String, DesktopTranscriptMetadata> =
        ids.mapNotNull { id ->
            runCatching { transcriptionService.metadata(id) }.getOrNull()?.let { id to it }
        }.toMap()

    private fun readTranscriptVersionCounts(ids: Set<String>): Map<String, Int> =
        ids.associateWith { id -> runCatching { transcriptionService.versionCount(id) }.getOrDefault(0) }

    private fun applyTranscriptIndex(saved: Set<String>) {
        // Keep only saved transcript ids whose recording is still listed, then drop cached data
        // for every other id so no map outlives its recording.
        transcriptIds = saved.intersect(recordings.map { recording -> recording.id }.toSet())
        transcripts = transcripts.filterKeys { id -> id in transcriptIds }
        transcriptVersions = transcriptVersions.filterKeys { id -> id in transcriptIds }
        transcriptMetadata = transcriptMetadata.filterKeys { id -> id in transcriptIds }
        transcriptVersionCounts = transcriptVersionCounts.filterKeys { id -> id in transcriptIds }
        // A preview open for an id that dropped out of the index is released.
        transcriptPreviewId
            ?.takeIf { id -> id !in transcriptIds }
            ?.also { releaseTranscript() }
        // Rerun the current search so results reflect the new index.
        searchTranscripts(transcriptSearchQuery)
    }

    private fun refreshTranscripts() {
        if (closed) return
        // Snapshot the recording list on the calling thread; the background read works only on
        // this copy.
        val values = recordings
        // Each refresh takes a new revision before queueing work, so a stale background read
        // finishing after a newer refresh is discarded on the UI thread.
        val revision = transcriptIndexRevision + 1
        transcriptIndexRevision = revision
        transcriptReader.execute {
            val saved = readTranscriptIds(values)
            val metadata = readTranscriptMetadata(saved)
            val versionCounts = readTranscriptVersionCounts(saved)
            ui {
                // A newer refresh has started meanwhile; its result wins.
                if (revision == transcriptIndexRevision) {
                    transcriptMetadata = metadata
                    transcriptVersionCounts = versionCounts
                    applyTranscriptIndex(saved)
                    // When exactly one transcript is loaded, it opens automatically.
                    transcripts.keys.singleOrNull()?.let { openTranscript(it) }
                }
            }
        }
    }

    fun stopPlayback() {
        // Bumping the request counter lets playback started before this stop be told apart from
        // newer requests.
        playbackRequest++
        player.stop()
        playingRecording = null
    }
    fun recordingPeer(recording: DesktopRecording): Pair<String, DesktopCallDirection> =
        historyForRecording(recording)?.let { it.peer to it.direction } ?: (recording.peer to recording.direction)

    fun openRecordingsFolder() = work { recordingStore.openFolder() }

    fun copyRecording(id: String, folder: String, includeText: Boolean = settings.includeRecordingText) = work {
        try {
            // A null export means the recording no longer exists; a failed result throws and lands
            // in the catch below.
            val copied = recordingStore.export(id, Path.of(folder), includeText)?.getOrThrow()
                ?: error(text["recording_missing"])
            // The recording copy still counts as saved when only its transcript could not be
            // written; that case adds a warning.
            val warning = if (copied.transcriptSaved) null else text["recording_saved_transcript_failed"]
            ui { showSuccess("recording_saved", warning) }
        } catch (expected: Exception) {
            ui { message = text["recording_save_failed"] }
        }
    }

    fun contactName(raw: String?, restricted: Boolean = false): String? =
        DesktopContactNumbers.name(contacts, raw, restricted)

    fun saveContact(contact: DesktopContact, onSaved: () -> Unit = {}) = work {
        // Saving replaces any contact with the same id, so saving twice keeps one entry.
        val saved = contactsStore.load().filterNot { it.id == contact.id } + contact
        contactsStore.save(saved)
        ui {
            contacts = saved
            onSaved()
        }
    }

    fun deleteContact(id: String) = work {
        val saved = contactsStore.load().filterNot { it.id == id }
        contactsStore.save(saved)
        ui { contacts = saved }
    }

    fun importContacts(rows: List<DesktopContactImportRow>, onSaved: () -> Unit) = work {
        val saved = DesktopContactImport.apply(contactsStore.load(), rows)
        contactsStore.save(saved)
        ui {
            contacts = saved
            showSuccess("contacts_saved")
            onSaved()
        }
    }

    fun readContactFile(
        path: Path,
        charset: Charset?,
        onError: () -> Unit = {},
        onRead: (List<DesktopContact>?, DesktopCsvTable?) -> Unit,
    ) = work {
        try {
            // Files larger than 16 MiB are rejected.
            require(Files.size(path) <= 16_777_216L)
            val bytes = Files.readAllBytes(path)
            // The extension decides the format, matched case-insensitively; anything not ending in
            // .csv is read as vCard.
            if (path.fileName.toString().endsWith(".csv", true)) {
                val table = DesktopContactsCsv.parse(bytes, charset)
                ui { onRead(null, table) }
            } else {
                val values = DesktopVCard.parse(bytes)
                ui { onRead(values, null) }
            }
        } catch (expected: Exception) {
            ui {
                message = text["contacts_invalid"]
                onError()
            }
        }
    }

    fun exportContacts(path: Path) = work {
        val bytes = DesktopVCard.export(contactsStore.load()).toByteArray(Charsets.UTF_8)
        DesktopPrivateFiles.open(
            path,
            setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        ).use { output ->
            val buffer = ByteBuffer.wrap(bytes)
            // A single channel write may not take the whole buffer, so writing repeats until it is
            // empty.
            while (buffer.hasRemaining()) output.write(buffer)
            // Forcing to disk before reporting success means the success message follows a
            // completed write.
            output.force(true)
        }
        ui { showSuccess("contacts_export_saved") }
    }

    fun dialContact(raw: String, accountId: String) {
        if (requireAccount()) return
        val number = DesktopContactNumbers.key(raw) ?: run {
            message = text["pr_invalid_number"]
            // Marks the error as raised by a call attempt.
            messageFromCall = true
            return
        }
        editNumber(number)
        selectOutgoingAccount(accountId)
        dial()
    }

}
