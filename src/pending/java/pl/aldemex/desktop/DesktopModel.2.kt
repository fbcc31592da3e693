package pl.aldemex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.Timer
import pl.aldemex.sip.product.ConversationPeriod
import pl.aldemex.sip.product.ProductDialSource
import pl.aldemex.sip.product.ProductRegistrationRetryPolicy

internal class DesktopModel(
    private val store: DesktopStore,
    private val coreFactory: (
        (
            (DesktopCore.State) -> Unit,
            (DesktopCore.CallSummary) -> Unit,
        ) -> DesktopCalls
    )? = null,
    private val autoConnect: Boolean = false,
    private val wavMode: Boolean = false,
    private val enableDiscovery: Boolean = false,
    private val enableRinger: Boolean = false,
    private val recordingStore: DesktopRecordings = DesktopRecordings(store.root.resolve("recordings")),
    private val support: DesktopSupport = DesktopPlatforms.current.support,
    private val contactsStore: DesktopContactsStore = DesktopContactsStore(
        store.root.resolve("contacts.json"),
    ),
    playbackFactory: ((String, Boolean) -> Unit) -> DesktopPlayback = { DesktopPlatforms.current.playback(it) },
) : AutoCloseable {
    // Created on first access only.
    val updates by lazy { DesktopUpdates() }
    var settings by mutableStateOf(DesktopSettings())
    private set
    var text by mutableStateOf(DesktopText.install())
    private set
    var accountRequired by mutableStateOf(false)
    private set
    var accounts by mutableStateOf(emptyList<DesktopAccount>())
    private set
    var history by mutableStateOf(emptyList<DesktopHistoryEntry>())
    private set
    var latestMissed by mutableStateOf<DesktopHistoryEntry?>(null)
    private set
    var historyRequest by mutableStateOf(0)
    private set
    var settingsDestination by mutableStateOf(DesktopSettingsPage.AUDIO)
    private set
    var settingsNavigationRequest by mutableStateOf(0)
    private set
    var callbackRequest by mutableStateOf(0)
    private set
    var dtmfDigits by mutableStateOf("")
    private set
    var contacts by mutableStateOf(emptyList<DesktopContact>())
    private set
    var call by mutableStateOf(DesktopCore.State())
    private set
    var connectedAccountId by mutableStateOf<String?>(null)
    private set
    var busy by mutableStateOf(false)
    private set
    var displayedMessage by mutableStateOf<String?>(null)
    private set
    var reconnecting by mutableStateOf(false)
    private set
    // Shared retry policy. accountRetry holds per-account policies alongside it.
    private val registrationRetry = ProductRegistrationRetryPolicy()
    private val desiredAccounts = LinkedHashSet<String>()
    // Insertion-ordered map from account id to native slot number.
    private val nativeSlots = LinkedHashMap<String, Int>()
    private val accountRetry = mutableMapOf<String, ProductRegistrationRetryPolicy>()
    private val accountRecoveryTimers = mutableMapOf<String, Timer>()
    private val registeredAccounts = mutableSetOf<String>()
    var messageIsSuccess by mutableStateOf(false)
    private set
    var completedCallSequence by mutableStateOf(0)
    private set
    var dialCoolingDown by mutableStateOf(false)
    private set
    var dialPending by mutableStateOf(false)
    private set
    var microphoneAccessDenied by mutableStateOf(false)
    private set
    var number by mutableStateOf("")
    private set
    var defaultAccountId by mutableStateOf<String?>(null)
    private set
    var outgoingAccountId by mutableStateOf<String?>(null)
    private set
    var accountChoicePending by mutableStateOf(false)
    private set
    var discovery by mutableStateOf(DesktopDiscoveryState())
    private set
    var recordings by mutableStateOf(emptyList<DesktopRecording>())
    private set
    var transcriptionState by mutableStateOf(DesktopTranscriptionSnapshot())
    private set
    var transcriptIds by mutableStateOf(emptySet<String>())
    private set
    var transcriptMetadata by mutableStateOf(emptyMap<String, DesktopTranscriptMetadata>())
    private set
    var transcripts by mutableStateOf(emptyMap<String, DesktopTranscript>())
    private set
    var transcriptVersions by mutableStateOf(emptyMap<String, List<DesktopTranscript>>())
    private set
    var transcriptVersionCounts by mutableStateOf(emptyMap<String, Int>())
    private set
    var transcriptPreviewId by mutableStateOf<String?>(null)
    private set
    var transcriptPreviewPosition by mutableStateOf<Int?>(null)
    private set
    var transcriptEditDraft by mutableStateOf<String?>(null)
    private set
    var transcriptLoadingId by mutableStateOf<String?>(null)
    private set
    var transcriptSearchResults by mutableStateOf(emptySet<String>())
    private set
    var transcriptSearchMatches by mutableStateOf(emptyMap<String, List<Int>>())
    private set
    var conversationQuery by mutableStateOf("")
    private set
    var conversationPeriod by mutableStateOf(ConversationPeriod.ALL)
    private set
    var transcriptSearching by mutableStateOf(false)
    private set
    private var transcriptSearchQuery = ""
    // One daemon thread keeps transcript file reads in order and does not keep the process alive.
    private val transcriptReader = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "bitcaller-transcript-files").apply { isDaemon = true }
    }
    // These snapshots are read by transcription service threads, hence @Volatile. They are copies
    // of UI state kept for those threads.
    @Volatile
    private var transcriptionOptions = DesktopTranscriptionOptions()
    @Volatile
    private var transcriptionAccounts = emptyList<DesktopAccount>()
    @Volatile
    private var transcriptionHistory = emptyList<DesktopHistoryEntry>()
    @Volatile
    private var transcriptionRecordings = emptyList<DesktopRecording>()
    @Volatile
    private var transcriptionCanRun = true
    private var completedTranscriptions = emptySet<String>()
    private val transcriptionService by lazy {
        DesktopTranscriptionService(
            recordingStore,
            { transcriptionOptions },
            { id -> transcriptionRecordings.find { it.id == id } },
            { transcriptionCanRun },
            { state ->
                ui {
                    transcriptionState = state
                    // A completed transcription marks only that recording as completed.
                    if (state.change == DesktopTranscriptionChange.COMPLETED) {
                        state.id?.let { changed ->
                            completedTranscriptions = setOf(changed)
                            updates.transcriptChanged(changed)
                        }
                    } else if (state.change != null) {
                        // Any other change recomputes the completed set from every current
                        // recording.
                        completedTranscriptions = recordings
                            .filter(::transcriptionCompleted)
                            .mapTo(mutableSetOf(), DesktopRecording::id)
                    }
                }
            },
        )
    }
    var recording by mutableStateOf(false)
    private set
    var recordingStartedAtMillis by mutableStateOf<Long?>(null)
    private set
    var playingRecording by mutableStateOf<String?>(null)
    private set
    private val player = playbackFactory { id, playing ->
        ui { playingRecording = id.takeIf { playing } }
    }
    @Volatile
    private var recordingAccounts = emptyList<DesktopAccount>()
    private var dialSource = ProductDialSource.DIALER
    var inputs by mutableStateOf(emptyList<String>())
    private set
    var outputs by mutableStateOf(emptyList<String>())
    private set
    var audioUnavailable by mutableStateOf(false)
    private set
    var audioDevicesRead by mutableStateOf<Boolean?>(null)
    private set
    var microphoneVolumePercent by mutableStateOf<Int?>(null)
        private set
    var microphoneLevelUnavailable by mutableStateOf(false)
        private set
    private val diagnostics = DesktopDiagnostics(
        (if (
            DesktopPlatforms.current is WindowsDesktopPlatform &&
            store.root == DesktopStore.defaultConfigRoot()
        ) {
            DesktopPlatforms.current.paths.state
        } else {
            store.root
        }).resolve("diagnostics"),
    )
    var registrationHistory by mutableStateOf("")
        private set
    var diagnosticText by mutableStateOf("")
        private set

    // Ring failures surface as a user message on the UI thread.
    private val ringer = DesktopPlatforms.current.audio.ringer {
        ui { setMessage(text["desktop_ring_failed"]) }
    }
    private val audio = DesktopPlatforms.current.audio
    private val audioLock = Any()
    private val retiredMicrophones = mutableListOf<DesktopMicrophone>()
    private val retiredEcho = mutableListOf<DesktopEchoTest>()
    private val audioWorker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "bitcaller-audio-route").apply { isDaemon = true }
    }
    // A single storage thread keeps load and save operations in submission order.
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bitcaller-storage").apply { isDaemon = true }
    }

    init {
        if (!wavMode && autoConnect && coreFactory == null) {
            // Runs only with the built-in core (no coreFactory), outside WAV mode and with
            // autoConnect on. Every 500 ms it releases idle call audio and then reapplies the
            // audio route.
            audioWorker.scheduleWithFixedDelay({
                releaseIdleCallAudio()
                // routeSettings stays null until the stored settings are loaded, so no routing
                // happens before then. Routing also happens only during a call or while an answer
                // is pending.
                val required = routeSettings?.takeIf { call.inCall || call.waitingAnswerInProgress } ?: return@scheduleWithFixedDelay
                try {
                    // audioLock serializes route changes with other audio work that holds the same
                    // lock.
                    synchronized(audioLock) {
                        audio.route(
                            if (required.echoCancellation) liveEcho?.inputDevice ?: callInputDevice ?: required.inputDevice else callInputDevice ?: required.inputDevice,
                            if (required.echoCancellation) liveEcho?.outputDevice ?: required.outputDevice else required.outputDevice,
                        )
                    }
                    // After a successful route, audioUnavailable reflects only whether the device
                    // list was read. It does not reflect the route itself.
                    ui { audioUnavailable = audioDevicesRead == false }
                } catch (_: Exception) { ui { audioUnavailable = true } }
            }, 500, 500, TimeUnit.MILLISECONDS)
        }
        work {
            val loaded = store.loadSettings()
            val loadedAccounts = store.loadAccounts()
            val loadedHistory = store.loadHistory()
            // A broken contacts file does not abort startup. It yields an empty list and the
            // message shown below.
            val contactLoad = runCatching(contactsStore::load)
            val loadedContacts = contactLoad.getOrDefault(emptyList())
            val loadedDefault = store.defaultAccountId()
            // Expired recordings are pruned before listing, so the loaded list never shows them.
            recordingStore.retain(loaded.retentionDays)
            val loadedRecordings = recordingStore.list()
            val peripherals = audio.devices()
            // Everything is loaded on the storage thread, and Compose state is only assigned on
            // the UI thread.
            ui {
                settings = loaded
                routeSettings = loaded
                // Uses the language from the loaded settings, replacing the default installed at
                // construction.
                text = DesktopText.install(settings.language)
                accounts = loadedAccounts; history = loadedHistory; contacts = loadedContacts
                if (contactLoad.isFailure) {
                    setMessage(text["contacts_invalid"])
                }
                recordings = loadedRecordings
                // Runs after recordings is set, because transcript state is derived from the
                // current recordings.
                refreshTranscripts()
                defaultAccountId = loadedDefault
                refreshDiscovery()
                inputs = peripherals?.first.orEmpty()
                outputs = peripherals?.second.orEmpty()
                // A null device list means the device query failed. Both flags are set from it so
                // the UI can tell "failed" apart from "not yet read" (null).
                audioUnavailable = peripherals == null
                audioDevicesRead = peripherals != null
                if (autoConnect) {
                    // Reconnects only the saved selected account, attaching to any call already in
                    // progress. The nested ui posts the connect after this state update.
                    loadedAccounts.find { it.id == loaded.selectedAccountId }?.let { account ->
                        ui { connect(account, attachToExistingCall = true) }
                    }
                }
            }
        }
    }

}
