package pl.aldemex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.recording.ServiceCode

class DesktopModel(
    private val store: DesktopStore = DesktopStore(),
    private val inbox: ((String, String) -> Unit)? = null,
    val wavMode: Boolean = true,
    private val useAufileAudio: Boolean = System.getenv("BITCALLER_AUDIO") == "aufile",
    useWavRecording: Boolean = wavMode,
    useAufileRecording: Boolean = wavMode && !useAufileAudio,
    private val recordingStore: DesktopRecordings = DesktopRecordings(),
    private val support: DesktopSupport = DesktopSupport(),
    private val contactsStore: DesktopContactsStore = DesktopContactsStore(),
    private val playbackFactory:
        ((DesktopRecording, AudioOutputRequest) -> Unit) -> DesktopPlayback =
        { DesktopPlayback(it) },
) : AutoCloseable {
    internal val updates: DesktopUpdates by lazy { DesktopUpdates() }

    private val audio: AudioPlatform = AudioPlatform()

    var settings by mutableStateOf(DesktopSettings())
        private set

    var accounts by mutableStateOf<List<DesktopAccount>>(emptyList())
        private set

    var history by mutableStateOf<List<DesktopHistoryEntry>>(emptyList())
        private set

    var latestMissed by mutableStateOf<DesktopHistoryEntry?>(null)
        private set

    var historyRequest by mutableStateOf(0)
        private set

    var text by mutableStateOf(DesktopText.forLanguage(DesktopLanguage.SYSTEM))
        private set

    var accountRequired by mutableStateOf(false)
        private set

    /** Returns true and flags the notice when no account is configured yet. */
    fun requireAccount(): Boolean {
        if (accounts.isNotEmpty()) return false
        accountRequired = true
        return true
    }

    fun dismissAccountRequired() {
        accountRequired = false
    }

    // Counts only missed entries not yet seen, so marking an entry seen lowers the badge without
    // deleting history.
    val missedCount: Int get() = history.count { it.outcome == DesktopCallOutcome.MISSED && !it.seen }

    internal var settingsDestination by mutableStateOf(DesktopSettingsPage.GENERAL)
        private set

    internal var settingsNavigationRequest by mutableStateOf(0)
        private set

    internal fun openSettings(page: DesktopSettingsPage) {
        settingsDestination = page
        // The counter changes even when the same page is requested again, letting observers react
        // to every request rather than only to page changes.
        settingsNavigationRequest += 1
    }

    var callbackRequest by mutableStateOf(0)
        private set

    var dtmfDigits by mutableStateOf("")
        private set

    var contacts by mutableStateOf<List<DesktopContact>>(emptyList())
        private set

    private var displayedMessage by mutableStateOf<String?>(null)

    var message: String?
        get() = displayedMessage
        // Every assignment bumps the revision and clears the call and success flags, so even a
        // repeated text counts as a new message. Callers that want those flags must set them after
        // assigning.
        private set(value) {
            messageRevision += 1
            displayedMessage = value
            messageFromCall = false
            messageIsSuccess = false
        }
    val trayHintDismissed: Boolean
        get() = settings.trayHintDismissed
    private var messageFromCall = false
    var messageIsSuccess by mutableStateOf(false)
        private set
    var completedCallSequence by mutableStateOf(0)
        private set
    private var messageRevision = 0L

    var dialCoolingDown by mutableStateOf(false)
        private set
    private var dialBlockedUntilNanos = 0L
    private var dialPending by mutableStateOf(false)

    // Reported only after devices have been read (null or false means unknown), and never in WAV
    // mode, so the notice does not flash on startup.
    val microphoneMissing: Boolean
        get() = !wavMode && audioDevicesRead == true &&
            !audio.inputAvailable(inputs, settings.inputDevice)

    var microphoneAccessDenied by mutableStateOf(false)
        private set

    fun dismissMicrophoneAccessNotice() {
        microphoneAccessDenied = false
    }

    var number by mutableStateOf("")
    var defaultAccountId by mutableStateOf<String?>(null)
        private set
    var outgoingAccountId by mutableStateOf<String?>(null)
        private set
    var accountChoicePending by mutableStateOf(false)
        private set

    // Starts with the default account so the state is never built with an empty account list.
    var call by mutableStateOf(DesktopCore.State(accounts = listOf(DEFAULT_ACCOUNT)))
        private set
    var connectedAccountId by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var reconnecting by mutableStateOf(false)
        private set
    internal var discovery by mutableStateOf(DesktopDiscoveryState())
        private set
    var recordings by mutableStateOf<List<DesktopRecording>>(emptyList())
        private set
    var transcriptionState by mutableStateOf(DesktopTranscriptionSnapshot())
        private set

    /** True while a call, a dial attempt or a number check is in progress. */
    internal val updateBusy: Boolean
        get() = busy || dialPending || call.inCall || call.waitingCall != null ||
            call.waitingAnswerInProgress || call.numberCheck?.inProgress == true

    // Dialing needs no cooldown, no pending dial or busy state, no active or waiting call and no
    // running number check. The number must normalize or be a service entry, and the core must be
    // ready unless it is a service entry, so service codes pass even before the account is ready.
    val canDial: Boolean
        get() = !dialCoolingDown && System.nanoTime() >= dialBlockedUntilNanos && !dialPending && !busy &&
            !call.inCall && call.waitingCall == null && call.numberCheck?.inProgress != true &&
            (ProductDialNumberPolicy.normalize(number) != null ||
            ServiceCode.isServiceEntry(number)) &&
            (call.ready || ServiceCode.isServiceEntry(number))
}
