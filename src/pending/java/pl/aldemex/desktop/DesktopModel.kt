package pl.aldemex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import pl.aldemex.sip.product.ProductDialSource
import pl.aldemex.sip.product.ProductRegistrationRetryPolicy

class DesktopModel(
    private val store: DesktopStore,
    private val coreFactory: (((DesktopCore.State) -> Unit, (DesktopCore.CallSummary) -> Unit) -> DesktopCalls)? = null,
    private val autoConnect: Boolean = true,
    private val wavMode: Boolean = false,
    private val enableDiscovery: Boolean = true,
    private val enableRinger: Boolean = true,
    private val recordingStore: DesktopRecordings = DesktopRecordings(store),
    private val support: DesktopSupport = DesktopSupport(store),
    private val contactsStore: DesktopContactsStore = DesktopContactsStore(store),
    automaticUpdate: Boolean = true,
) : AutoCloseable {
    /**
     * Created lazily, so no update service exists until first use. With automatic updates off, the
     * source always answers Failed and nothing is attached.
     */
    private val updates: UpdateOutput by lazy {
        if (automaticUpdate)
            UpdateService(UpdateHttp(), onState = {}).also(UpdateService::attach) else UpdateService(UpdateSource {
            UpdateCheckResult.Failed("Aktualizacja wyłączona.")
        }, currentVersion = appVersion())
    }
    var settings by androidx.compose.runtime.mutableStateOf(store.settings)
        private set
    var text by androidx.compose.runtime.mutableStateOf(store.strings().text)
        private set
    /**
     * Starts true only when no accounts are configured, which routes the UI to account setup
     * first.
     */
    var accountRequired by androidx.compose.runtime.mutableStateOf(settings.accounts.isEmpty())
        private set
    var accounts by
        androidx.compose.runtime.mutableStateOf<List<DesktopAccount>>(if (settings.accounts.isEmpty()) emptyList() else List(settings.accounts.size) { index ->
            val account = settings.accounts[index] ?: error("empty configured account")
            DesktopAccount(acceptConfiguredUri(store.secrets.accountUri(account)), store.secrets.password(account), account.alias)
        })
        private set

    var history by androidx.compose.runtime.mutableStateOf(store.readHistory())
        private set
    var latestMissed by androidx.compose.runtime.mutableStateOf(store.readLatestMissed())
        private set

    /**
     * Counters bumped to signal one-off navigation requests; the UI reacts to each change, not to
     * the value.
     */
    var historyRequest by androidx.compose.runtime.mutableStateOf(0L)
        private set
    var settingsDestination by androidx.compose.runtime.mutableStateOf(DesktopSettingsDestination.Overview)
        private set
    var settingsNavigationRequest by androidx.compose.runtime.mutableStateOf(0L)
        private set
    var callbackRequest by androidx.compose.runtime.mutableStateOf(0L)
        private set

    var dtmfDigits by androidx.compose.runtime.mutableStateOf("")
        private set
    var contacts by
        androidx.compose.runtime.mutableStateOf<List<DesktopContact>>(validContacts(contactsStore.read().entries))
        private set
    var call by androidx.compose.runtime.mutableStateOf<DesktopCore.CallSummary?>(null)
        private set
    var connectedAccountId by androidx.compose.runtime.mutableStateOf<String?>(null)
        private set
    /**
     * Starts busy until the first core state arrives, so actions are held back during startup.
     */
    var busy by androidx.compose.runtime.mutableStateOf(true)
        private set
    var displayedMessage by androidx.compose.runtime.mutableStateOf("")
        private set
    private var messageRevision = 0L
    private var messageFromCall = false
    private var reconnecting by androidx.compose.runtime.mutableStateOf(false)
    private val registrationRetry = ProductRegistrationRetryPolicy()
    private var recoveryTimer: javax.swing.Timer? = null
    private var connectionDesired = false
    /**
     * Insertion-ordered, so accounts are registered in the order they were requested.
     */
    private val desiredAccounts = linkedSetOf<String>()
    /**
     * Keeps insertion order so slot assignment follows account order.
     */
    private val nativeSlots = linkedMapOf<String, Int>()
    private val accountRetry = mutableMapOf<String, ProductRegistrationRetryPolicy>()
    private val accountRecoveryTimers = mutableMapOf<String, javax.swing.Timer>()
    private val registeredAccounts = mutableSetOf<String>()
    private var registeredInRuntime = false
    private var messageIsSuccess by androidx.compose.runtime.mutableStateOf(false)
    private var completedCallSequence by androidx.compose.runtime.mutableStateOf(0L)
    private var dialCoolingDown by androidx.compose.runtime.mutableStateOf(false)
    /**
     * Monotonic nanoTime deadline; dialing is refused until it passes.
     */
    private var dialBlockedUntilNanos = 0L
    private var dialCooldownTimer: javax.swing.Timer? = null
    private var dialPending by androidx.compose.runtime.mutableStateOf(false)
    /**
     * Call id seen before a dial was issued, used to tell when the new call has appeared.
     */
    private var pendingDialPreviousCallId = 0L
    private var localEndRequested = false
    private var connectAfterSave: String? = null
    private var microphoneAccessDenied by androidx.compose.runtime.mutableStateOf(false)
    var number by androidx.compose.runtime.mutableStateOf(store.number())
        private set
    var defaultAccountId by androidx.compose.runtime.mutableStateOf<String?>(null)
        private set
    var outgoingAccountId by androidx.compose.runtime.mutableStateOf<String?>(null)
        private set
    var accountChoicePending by androidx.compose.runtime.mutableStateOf(false)
        private set
    var discovery by androidx.compose.runtime.mutableStateOf<List<DesktopDiscoveredLine>>(emptyList())
        private set
    private var discoveryService: DiscoveryPlatform? = null
    var recordings by androidx.compose.runtime.mutableStateOf<List<DesktopRecording>>(emptyList())
        private set
    var transcriptionState by
        androidx.compose.runtime.mutableStateOf(retainedTranscriptionState(store.readTranscriptionState(), initial = true))
        private set
    private var transcriptIds by androidx.compose.runtime.mutableStateOf<List<String>>(emptyList())
    var transcriptMetadata by androidx.compose.runtime.mutableStateOf<Map<String, DesktopRecording>>(emptyMap())
        private set
    var transcripts by androidx.compose.runtime.mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var transcriptVersions by
        androidx.compose.runtime.mutableStateOf<Map<String, List<DesktopTranscriptVersion>>>(emptyMap())
        private set
    var transcriptVersionCounts by androidx.compose.runtime.mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var transcriptPreviewId by androidx.compose.runtime.mutableStateOf<String?>(null)
        private set
    var transcriptPreviewPosition by androidx.compose.runtime.mutableStateOf<Int?>(null)
        private set
    var transcriptEditDraft by androidx.compose.runtime.mutableStateOf("")
        private set
    var transcriptLoadingId by androidx.compose.runtime.mutableStateOf<String?>(null)
        private set
    var transcriptSearchResults by
        androidx.compose.runtime.mutableStateOf<List<DesktopTranscriptSearchResult>>(emptyList())
        private set
    var transcriptSearchMatches by androidx.compose.runtime.mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var conversationQuery by androidx.compose.runtime.mutableStateOf("")
        private set
    var conversationPeriod by androidx.compose.runtime.mutableStateOf(DesktopSearchPeriod.All)
        private set
    var transcriptSearching by androidx.compose.runtime.mutableStateOf(false)
        private set
    private var transcriptSearchQuery = ""
    /**
     * Revision counters are volatile because the reader thread compares them against the UI
     * thread's latest value to drop results from superseded searches, opens or index reads.
     */
    @Volatile
    private var transcriptSearchRevision = 0L

    @Volatile
    private var transcriptOpenRevision = 0L

    @Volatile
    private var transcriptIndexRevision = 0L
    private var transcriptSearchTask: ScheduledFuture<*>? = null
    /**
     * Transcript reads run on one daemon thread, so they never keep the process alive and run in
     * submission order.
     */
    private val transcriptReader = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "rouvi-transcript-reader").apply { isDaemon = true }
    }

    /**
     * Read by the transcription service from its own thread through the options lambda, hence
     * volatile.
     */
    @Volatile
    private var transcriptionOptions = transcriptionOptions(settings)

    @Volatile
    private var transcriptionAccounts: List<DesktopAccount> = emptyList()

    /**
     * Snapshot of history for the transcription side; initialised from the history state so both
     * start equal.
     */
    @Volatile
    private var transcriptionHistory = history

    @Volatile
    private var transcriptionRecordings: List<DesktopRecording> = emptyList()

    @Volatile
    private var transcriptionCanRun = false
    /**
     * Transcripts already finished, kept so a completion is handled once.
     */
    private var completedTranscriptions = emptySet<String>()

    private val transcriptionService by lazy {
        DesktopTranscriptionService(store, options = { transcriptionOptions }, onState = { state ->
            io.execute {
                // After close the state callback does nothing, so no queue work or UI update
                // follows shutdown.
                if (closed) return@execute
                // The transcription queue advances only once the service reports it is no longer
                // running, which keeps one transcription in flight at a time.
                if (!state.running) executeTranscriptionQueue()
                EventQueue.invokeLater DesktopTranscriptionUi@{
                    // An older state is only kept when it completes a transcript.
                    if (transcriptionState.revision > state.revision && acceptTranscriptCompletion(state))
                        return@DesktopTranscriptionUi
                    transcriptionState = retainedTranscriptionState(state)
                    if (!state.running) readTranscriptionState()
                }
            }
        }, onDocument = ::mergeTranscriptDocument)
    }
    var recording by androidx.compose.runtime.mutableStateOf(false)
        private set
    var recordingStartedAtMillis by androidx.compose.runtime.mutableStateOf<Long?>(null)
        private set
    private var playbackRequest = 0L
    var playingRecording by androidx.compose.runtime.mutableStateOf<String?>(null)
        private set
    /**
     * Clears the playing marker only if the finished path is still the current one, so a later
     * playback is not cleared by an earlier one ending.
     */
    private val player = DesktopPlayback(onError = ::message) { path ->
        if (playingRecording == path) playingRecording = null
    }
    private var recordingStarting = false
    /**
     * Pair of values identifying the call that automatic recording was started for, so it starts
     * at most once per call.
     */
    private var automaticRecordingCall: Pair<Long, Long>? = null

    @Volatile
    private var recordingAccounts: List<DesktopAccount> = emptyList()
    private var handledNumberCheck: DesktopNumberCheckState? = null
    private var callbackAccountId: String? = null
    private var dialSource = ProductDialSource.Manual
    var inputs by androidx.compose.runtime.mutableStateOf(emptyList<String>())
        private set
    var outputs by androidx.compose.runtime.mutableStateOf(emptyList<String>())
        private set
    var audioUnavailable by androidx.compose.runtime.mutableStateOf(false)
        private set
    var audioDevicesRead by androidx.compose.runtime.mutableStateOf(false)
        private set
    var microphoneVolumePercent by androidx.compose.runtime.mutableStateOf(0)
        private set
    var microphoneLevelUnavailable by androidx.compose.runtime.mutableStateOf(false)
        private set
    /**
     * Diagnostic messages are posted to the event thread and ignored once the model is closed.
     */
    val diagnostics = DesktopDiagnostics(store, "1.0.0") { message ->
        EventQueue.invokeLater {
            if (!closed) displayedMessage = message
        }
    }
    var registrationHistory by
        androidx.compose.runtime.mutableStateOf<List<DesktopRegistrationFailure>>(emptyList())
        private set
    var diagnosticText by androidx.compose.runtime.mutableStateOf("")
        private set
    private val ringer = RingerPlatform()
    private val audio: AudioPlatform = AudioPlatform(
        onCaptureUnavailable = { accessDenied -> EventQueue.invokeLater { disableUnavailableMicrophone(accessDenied) } },
        onCallOutputUnavailable = { accessDenied -> EventQueue.invokeLater { releaseCallAudio(accessDenied) } },
    )
    /**
     * Guards the live and retired microphone and echo sessions, which the audio worker and UI
     * thread both touch.
     */
    private val audioLock = Any()

    private var liveEcho: EchoSession? = null

    private var liveMicrophone: AutoCloseable? = null

    /**
     * Sessions replaced while still open are kept here until they can be closed.
     */
    private val retiredMicrophones = mutableListOf<AutoCloseable>()

    private var callInputDevice: String? = null

    private val retiredEcho = mutableListOf<EchoSession>()

    /**
     * Set from any thread to ask the audio worker to release devices.
     */
    @Volatile
    private var audioReleaseRequested = false
    /**
     * Audio work runs on one daemon thread so device open and close stay ordered.
     */
    private val audioWorker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "rouvi-audio").apply { isDaemon = true }
    }

    @Volatile
    private var routeSettings: DesktopSettings? = null
    private var core: DesktopCalls? = null
    /**
     * Single daemon worker for blocking store and core calls, keeping them in order and off the
     * event thread.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "rouvi-work").apply { isDaemon = true }
    }
    private var pendingWork = 0

    /**
     * Volatile because background callbacks check it to stop work after close.
     */
    @Volatile
    private var closed = false
    private var locallyRejected = false
}
