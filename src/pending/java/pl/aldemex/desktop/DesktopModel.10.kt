package pl.aldemex.desktop

import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

// This file shows one section of the DesktopModel class: recording refresh, deletion and
// playback, transcript opening, versioning, search and transcription actions. The rest of
// the class lives in other parts. The members below are used here but declared elsewhere:
//   val settings: DesktopSettings
//   val text: DesktopText
//   val accounts: List<DesktopAccount>
//   val history: List<DesktopHistoryEntry>
//   val call: DesktopCore.State
//   var message: String (private set)
//   var recordings: List<DesktopRecording> (private set)
//   val transcriptIds: Set<String>
//   var transcriptMetadata: Map<String, DesktopTranscriptMetadata> (private set)
//   var transcripts: Map<String, DesktopTranscript> (private set)
//   var transcriptVersions: Map<String, DesktopTranscriptVersions> (private set)
//   var transcriptVersionCounts: Map<String, Int> (private set)
//   var transcriptPreviewId: String? (private set)
//   var transcriptPreviewPosition: Long? (private set)
//   var transcriptEditDraft: DesktopTranscriptEditDraft? (private set)
//   var transcriptLoadingId: String? (private set)
//   var transcriptSearchResults: Set<String> (private set)
//   var transcriptSearchMatches: Map<String, DesktopTranscriptSegment> (private set)
//   var conversationQuery: String (private set)
//   var transcriptSearching: Boolean (private set)
//   val transcriptionAvailable: Boolean
//   val transcriptionUnavailableReason: String
//   private val transcriptionService: DesktopTranscriptionService
//   var playingRecording: String? (private set)
//   internal fun showSuccess(key: String)
//   private fun readTranscriptMetadata(ids: Set<String>): Map<String, DesktopTranscriptMetadata>
//   private fun readTranscriptVersionCounts(ids: Set<String>): Map<String, Int>
//   private fun applyTranscriptIndex(saved: Set<String>)
//   fun stopPlayback()
//   internal fun recordingTextHeader(recording: DesktopRecording): String
//   private fun work(action: () -> Unit)
//   private fun ui(action: () -> Unit)
//   private fun hasTranscriptId(recording: DesktopRecording): Boolean
//   private fun transcriptIdOf(recording: DesktopRecording): String
class DesktopModel : AutoCloseable {
    private val recordingStore: DesktopRecordings
    private var transcriptSearchQuery = ""
    @Volatile
    private var transcriptSearchRevision = 0L
    @Volatile
    private var transcriptOpenRevision = 0L
    private var transcriptSearchTask: ScheduledFuture<*>? = null
    private val transcriptReader = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "voip-desktop-transcript-reader").apply { isDaemon = true }
    }
    @Volatile
    private var transcriptionOptions: DesktopTranscriptionOptions
    @Volatile
    private var transcriptionAccounts: List<DesktopAccount>
    @Volatile
    private var transcriptionHistory: List<DesktopHistoryEntry>
    @Volatile
    private var transcriptionRecordings: List<DesktopRecording>
    private var playbackRequest = 0L
    private val player: DesktopPlayback
    @Volatile
    private var closed = false

    fun refreshRecordings(completedId: String? = null) = work {
        val saved = recordingStore.list()
        val savedTranscriptIds = readTranscriptIds(saved)
        val metadata = readTranscriptMetadata(savedTranscriptIds)
        val counts = readTranscriptVersionCounts(savedTranscriptIds)
        ui {
            transcriptMetadata = metadata
            transcriptVersionCounts = counts
            recordings = saved
            applyTranscriptIndex(savedTranscriptIds)
            refreshTranscriptionPolicy()
            // Automatic transcription only runs for a recording that is present in the refreshed
            // list, so a completedId whose file was not saved is ignored.
            if (completedId != null && settings.transcription.enabled && settings.transcription.automatic &&
                saved.any { recording -> recording.id == completedId }
            ) {
                transcribeRecording(completedId)
            }
        }
    }

    fun deleteRecording(id: String) = work {
        transcriptionService.cancel(id)
        // Playback is stopped before the file is deleted so the player is not left reading a
        // removed recording.
        if (playingRecording == id) ui { stopPlayback() }
        recordingStore.delete(id)
        val saved = recordingStore.list()
        ui {
            recordings = saved
            // The deleted id is removed from the current index directly rather than rereading
            // transcript ids from disk.
            applyTranscriptIndex(transcriptIds - id)
            refreshTranscriptionPolicy()
        }
    }

    fun playRecording(id: String, positionMillis: Long = 0, speed: Float = 1f) {
        if (call.inCall) return
        // Each call takes a new request number so that, when two plays overlap, only the latest
        // one starts the player; earlier ones see a mismatch in the UI block and do nothing.
        val request = playbackRequest + 1
        playbackRequest = request
        work {
            val path = recordingStore.playbackPath(id)
            ui {
                // A call may have started while the path was being resolved, so inCall is checked
                // again before playback begins.
                if (!call.inCall && request == playbackRequest) {
                    playingRecording = id
                    player.playFrom(
                        id,
                        path,
                        settings.outputDevice,
                        positionMillis.coerceAtLeast(0),
                        speed,
                    )
                }
            }
        }
    }

    fun transcriptionAllowed(recording: DesktopRecording) =
        desktopTranscriptionAllowed(recording, accounts, history)

    fun transcript(id: String) = transcripts[id]

    fun openTranscript(id: String, opened: () -> Unit = {}) {
        if (closed || id !in transcriptIds) return
        val revision = transcriptOpenRevision + 1
        transcriptOpenRevision = revision
        transcriptLoadingId = id
        transcriptReader.execute {
            // Bail out before touching the service if a newer open or releaseTranscript has bumped
            // the revision since this task was queued; this avoids reading versions nobody will
            // show.
            if (closed || revision != transcriptOpenRevision) return@execute
            val versions = runCatching { transcriptionService.versions(id) }.getOrNull()
            val saved = versions?.versions
                ?.firstOrNull { version -> version.id == versions.primaryId }
                ?.transcript
            ui {
                // Checked again on the UI side because the revision can change while versions are
                // being read; a stale result must not overwrite a newer open or a release.
                if (revision != transcriptOpenRevision) return@ui
                transcriptLoadingId = null
                // The id is rechecked because the recording may have been deleted while loading. A
                // failed read, a missing primary version or a vanished id all end in the same file
                // error.
                if (saved != null && id in transcriptIds) {
                    // Only one transcript is kept in memory at a time; opening another replaces
                    // the previous map rather than adding to it.
                    transcripts = mapOf(id to saved)
                    // The non-null assertion holds here because saved is only non-null when
                    // versions was read.
                    transcriptVersions = mapOf(id to versions!!)
                    opened()
                } else {
                    message = text["desktop_transcription_error_file"]
                }
            }
        }
    }

    fun releaseTranscript() {
        // Bumping the revision makes any in-flight openTranscript task discard its result instead
        // of repopulating the maps cleared below.
        transcriptOpenRevision += 1
        transcriptLoadingId = null
        transcripts = emptyMap()
        transcriptVersions = emptyMap()
        transcriptPreviewId = null
        transcriptPreviewPosition = null
        transcriptEditDraft = null
    }

    fun editTranscriptVersion(id: String, versionId: String, texts: List<String>, saved: () -> Unit) =
        changeTranscriptVersion(id, { transcriptionService.editVersion(id, versionId, texts) }, saved)

    fun restoreTranscriptVersion(id: String, versionId: String) =
        changeTranscriptVersion(id, { transcriptionService.restoreVersion(id, versionId) })

    fun makeTranscriptPrimary(id: String, versionId: String) =
        changeTranscriptVersion(id, { transcriptionService.setPrimaryVersion(id, versionId) })

    fun deleteTranscriptVersion(id: String, versionId: String) =
        changeTranscriptVersion(id, { transcriptionService.deleteVersion(id, versionId) })

    private fun changeTranscriptVersion(
        id: String,
        change: () -> DesktopTranscriptVersions,
        saved: () -> Unit = {},
    ) = work {
        val updated = change()
        ui {
            // The open transcript is only replaced if this id is the one currently loaded;
            // metadata and counts below are updated either way.
            if (transcripts.containsKey(id)) {
                transcriptVersions = mapOf(id to updated)
                transcripts = mapOf(
                    id to updated.versions.first { version ->
                        version.id == updated.primaryId
                    }.transcript,
                )
            }
            transcriptMetadata = transcriptMetadata + (id to updated.primaryMetadata)
            transcriptVersionCounts = transcriptVersionCounts + (id to updated.versions.size)
            // Rerun the current search so its results reflect the changed versions.
            searchTranscripts(transcriptSearchQuery)
            saved()
        }
    }

    fun searchTranscripts(query: String) {
        if (closed) return
        transcriptSearchQuery = query
        conversationQuery = query
        // Every call bumps the revision and cancels the pending task, so rapid typing leaves only
        // the last query to run after the 250 ms delay.
        val revision = transcriptSearchRevision + 1
        transcriptSearchRevision = revision
        transcriptSearchTask?.cancel(false)
        transcriptSearchResults = emptySet()
        transcriptSearchMatches = emptyMap()
        transcriptSearching = query.isNotBlank()
        if (query.isBlank()) return
        transcriptSearchTask = transcriptReader.schedule({
            if (closed || revision != transcriptSearchRevision) return@schedule
            val found = runCatching {
                // The callback lets the service stop early once the model is closed or a newer
                // query has superseded this one.
                transcriptionService.searchMatches(query) { closed || revision != transcriptSearchRevision }
            }
            ui {
                if (revision != transcriptSearchRevision) return@ui
                transcriptSearchMatches = found.getOrDefault(emptyMap())
                    .filterKeys { it in transcriptIds }
                transcriptSearchResults = transcriptSearchMatches.keys
                transcriptSearching = false
                // On failure the results are still cleared and searching ends, so the UI never
                // stays in a searching state.
                if (found.isFailure) message = text["desktop_transcription_error_file"]
            }
        }, 250, TimeUnit.MILLISECONDS)
    }

    fun transcribeRecording(id: String, language: String? = null) {
        val recording = recordings.firstOrNull { it.id == id } ?: return
        // The allowance check comes before the enabled check, so a disallowed recording reports
        // the reason even when transcription is switched off.
        if (!transcriptionAllowed(recording)) {
            message = text[transcriptionUnavailableReason]
            return
        }
        if (!settings.transcription.enabled) return
        // The policy snapshot is refreshed before enqueuing so the service sees the current
        // settings, accounts, history and recordings.
        refreshTranscriptionPolicy()
        work { transcriptionService.enqueue(id, language) }
    }

    fun cancelTranscription(id: String) = transcriptionService.cancel(id)

    fun downloadTranscriptionModel() {
        if (transcriptionAvailable && settings.transcription.enabled) {
            transcriptionService.downloadModel()
        }
    }

    fun cancelTranscriptionDownload() = transcriptionService.cancelDownload()

    fun deleteTranscriptionModel() = transcriptionService.deleteModel()

    fun exportTranscript(id: String, path: Path, format: DesktopTranscriptFormat) = work {
        // Falls back to rereading the store in case the in-memory list has not yet caught up with
        // a new recording.
        val recording = recordings.firstOrNull { current -> current.id == id }
            ?: recordingStore.list().firstOrNull { current -> current.id == id }
            ?: error("Recording missing")
        transcriptionService.export(id, path, format, recordingTextHeader(recording))
        ui { showSuccess("desktop_transcription_export_saved") }
    }

    /**
     * Copies UI-side state into volatile fields so the transcription service, running on other
     * threads, reads a consistent snapshot when told that options changed.
     */
    private fun refreshTranscriptionPolicy() {
        transcriptionOptions = settings.transcription
        transcriptionAccounts = accounts
        transcriptionHistory = history
        transcriptionRecordings = recordings
        transcriptionService.optionsChanged()
    }

    private fun readTranscriptIds(values: List<DesktopRecording>) =
        values.asSequence().filter(::hasTranscriptId).map(::transcriptIdOf).toSet()

}
