package pl.aldemex.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import pl.aldemex.sip.product.ConversationPeriod
import pl.aldemex.sip.product.ProductCallAccounts

class DesktopModel(
    transcripts: DesktopTranscriptArchive,
    transcriptionEngineFactory: (File) -> DesktopTranscriptionEngine = { modelDirectory ->
        DesktopSherpaOnnxTranscriptionEngine(DesktopTranscriptionAssets(modelDirectory))
    },
    playerFactory: (DesktopSipSettings, () -> Unit) -> DesktopPlayback = { settings, onEndOfMedia ->
        DesktopPlayer(settings, onEndOfMedia)
    },
    directoryPath: String,
) : AutoCloseable {
    // Each public property below is backed by a Compose state holder so reads inside composition
    // are tracked; setters stay private so only this model changes them.
    private val transcriptIdsState = mutableStateOf<Set<String>>(emptySet())
    private val transcriptMetadataState = mutableStateOf<Map<String, DesktopTranscriptMetadata>>(emptyMap())
    private val transcriptsState = mutableStateOf<Map<String, DesktopTranscript>>(emptyMap())
    private val transcriptVersionsState = mutableStateOf<Map<String, DesktopTranscriptVersions>>(emptyMap())
    private val transcriptVersionCountsState = mutableStateOf<Map<String, Int>>(emptyMap())
    private val transcriptPreviewIdState = mutableStateOf<String?>(null)
    private val transcriptPreviewPositionState = mutableStateOf<Long?>(null)
    private val transcriptEditDraftState = mutableStateOf<DesktopTranscriptEditDraft?>(null)
    private val transcriptLoadingIdState = mutableStateOf<String?>(null)
    private val transcriptSearchResultsState = mutableStateOf<Set<String>>(emptySet())
    private val transcriptSearchMatchesState = mutableStateOf<Map<String, DesktopTranscriptSegment>>(emptyMap())
    private val conversationQueryState = mutableStateOf("")
    private val conversationPeriodState = mutableStateOf(ConversationPeriod.All)
    private val transcriptSearchingState = mutableStateOf(false)
    private val recordingState = mutableStateOf(false)
    private val recordingStartedAtMillisState = mutableStateOf<Long?>(null)
    private val playingRecordingState = mutableStateOf<String?>(null)
    // The player is built during construction, before properties declared below it are
    // initialised, so anything settings() reads must already be set; the callback is a method
    // reference, not a captured value.
    private val player: DesktopPlayback = playerFactory(settings(persist = true), ::finishPlaybackOnEndedEvent)
    private val inputsState = mutableStateOf<List<AudioDevice>>(emptyList())
    private val outputsState = mutableStateOf<List<AudioDevice>>(emptyList())
    private val audioUnavailableState = mutableStateOf(false)
    // Null means the device list has not been read yet, as distinct from a read that succeeded or
    // failed.
    private val audioDevicesReadState = mutableStateOf<Boolean?>(null)
    // Null when no microphone level is known.
    private val microphoneVolumePercentState = mutableStateOf<Int?>(null)
    private val microphoneLevelUnavailableState = mutableStateOf(false)
    private val registrationHistoryState = mutableStateOf("")
    private val diagnosticTextState = mutableStateOf("")

    var transcriptIds: Set<String>
        get() = transcriptIdsState.value
        private set(value) {
            transcriptIdsState.value = value
        }

    var transcriptMetadata: Map<String, DesktopTranscriptMetadata>
        get() = transcriptMetadataState.value
        private set(value) {
            transcriptMetadataState.value = value
        }

    var transcripts: Map<String, DesktopTranscript>
        get() = transcriptsState.value
        private set(value) {
            transcriptsState.value = value
        }

    var transcriptVersions: Map<String, DesktopTranscriptVersions>
        get() = transcriptVersionsState.value
        private set(value) {
            transcriptVersionsState.value = value
        }

    var transcriptVersionCounts: Map<String, Int>
        get() = transcriptVersionCountsState.value
        private set(value) {
            transcriptVersionCountsState.value = value
        }

    internal var transcriptPreviewId: String?
        get() = transcriptPreviewIdState.value
        private set(value) {
            transcriptPreviewIdState.value = value
        }

    internal var transcriptPreviewPosition: Long?
        get() = transcriptPreviewPositionState.value
        private set(value) {
            transcriptPreviewPositionState.value = value
        }

    internal var transcriptEditDraft: DesktopTranscriptEditDraft?
        get() = transcriptEditDraftState.value
        private set(value) {
            transcriptEditDraftState.value = value
        }

    internal fun beginTranscriptEdit(id: String, version: DesktopTranscriptVersion) {
        // One editable value per segment, in segment order, so draft indexes line up with segment
        // indexes.
        val values = version.transcript.segments.map { TextFieldValue(it.text) }
        transcriptEditDraft = DesktopTranscriptEditDraft(id, version.id, values)
    }

    internal fun updateTranscriptDraft(index: Int, value: TextFieldValue) {
        val draft = transcriptEditDraft ?: return
        // The index must lie within the draft's segment list, or the list throws; with no draft
        // open the update is ignored.
        val values = draft.values.toMutableList().also { it[index] = value }
        // A fresh list and copy are assigned so the state holder sees a new value and observers
        // recompose.
        transcriptEditDraft = draft.copy(values = values)
    }

    internal fun cancelTranscriptEdit() {
        transcriptEditDraft = null
    }

    // Preview state is set only once the transcript has opened; with a position, playback also
    // starts there, and without one nothing plays.
    internal fun previewTranscript(id: String, positionMillis: Long? = null) {
        openTranscript(
            id = id,
            opened = {
                transcriptPreviewId = id
                transcriptPreviewPosition = positionMillis
                if (positionMillis != null) playRecording(id, positionMillis)
            }
        )
    }

    var transcriptLoadingId: String?
        get() = transcriptLoadingIdState.value
        private set(value) {
            transcriptLoadingIdState.value = value
        }

    var transcriptSearchResults: Set<String>
        get() = transcriptSearchResultsState.value
        private set(value) {
            transcriptSearchResultsState.value = value
        }

    var transcriptSearchMatches: Map<String, DesktopTranscriptSegment>
        get() = transcriptSearchMatchesState.value
        private set(value) {
            transcriptSearchMatchesState.value = value
        }

    var conversationQuery: String
        get() = conversationQueryState.value
        private set(value) {
            conversationQueryState.value = value
        }

    // Unlike the other properties, the period can be set from outside the model.
    var conversationPeriod: ConversationPeriod
        get() = conversationPeriodState.value
        set(value) {
            conversationPeriodState.value = value
        }

    var transcriptSearching: Boolean
        get() = transcriptSearchingState.value
        private set(value) {
            transcriptSearchingState.value = value
        }

    // True if at least one account passes the recordings check; the reason below is worded from
    // the account settings flag alone.
    val transcriptionAvailable: Boolean get() = accounts.any { DesktopRecordings.transcriptionAllowed(it) }

    // Checked in order: no accounts first, then every account disabled by its settings, otherwise
    // a general reason. The values are text keys, not display text.
    val transcriptionUnavailableReason: String
        get() = when {
            accounts.isEmpty() -> "desktop_transcription_no_account"
            accounts.none { it.settings.transcriptionAllowed } -> "desktop_transcription_admin_disabled"
            else -> "desktop_transcription_unavailable"
        }

    // Built lazily so the model directory, engine and IO scope are only created on first
    // transcription use; the SupervisorJob keeps one failed job from cancelling the others, and
    // the handler logs uncaught failures instead of crashing.
    private val transcriptionService: DesktopTranscriptionService by lazy {
        DesktopTranscriptionService(
            archive = transcripts,
            audioRetentionDays = retentionDays,
            engineFactory = transcriptionEngineFactory,
            preparation = PersistentDesktopTranscriptionModelManager(DesktopTranscriptionAssets(modelDirectory(directoryPath))),
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, error ->
                PhoneFailureLog.desktop("Desktop transcription failed", error, directoryPath)
            })
        )
    }

    var recording: Boolean
        get() = recordingState.value
        private set(value) {
            recordingState.value = value
        }

    var recordingStartedAtMillis: Long?
        get() = recordingStartedAtMillisState.value
        private set(value) {
            recordingStartedAtMillisState.value = value
        }

    fun playbackPositionMillis(): Long = player.positionMillis

    var playingRecording: String?
        get() = playingRecordingState.value
        private set(value) {
            playingRecordingState.value = value
        }

    // Rebuilt from the current accounts on every read, so it always reflects the latest account
    // list and default.
    val accountSummaries: ProductCallAccounts
        get() = ProductCallAccounts.of(accounts.map { it.settings }, defaultAccountId)

    // Falls back to the account's own display name when the summaries have no entry for its id.
    fun accountName(account: DesktopAccount): String =
        accountSummaries.find(account.id)?.name ?: account.displayName()

    var inputs: List<AudioDevice>
        get() = inputsState.value
        private set(value) {
            inputsState.value = value
        }

    var outputs: List<AudioDevice>
        get() = outputsState.value
        private set(value) {
            outputsState.value = value
        }

    var audioUnavailable: Boolean
        get() = audioUnavailableState.value
        private set(value) {
            audioUnavailableState.value = value
        }

    var audioDevicesRead: Boolean?
        get() = audioDevicesReadState.value
        private set(value) {
            audioDevicesReadState.value = value
        }

    var microphoneVolumePercent: Int?
        get() = microphoneVolumePercentState.value
        private set(value) {
            microphoneVolumePercentState.value = value
        }

    var microphoneLevelUnavailable: Boolean
        get() = microphoneLevelUnavailableState.value
        private set(value) {
            microphoneLevelUnavailableState.value = value
        }

    var registrationHistory: String

        get() = registrationHistoryState.value
        private set(value) {
            registrationHistoryState.value = value
        }

    var diagnosticText: String
        get() = diagnosticTextState.value

        private set(value) {
            diagnosticTextState.value = value
        }
}
