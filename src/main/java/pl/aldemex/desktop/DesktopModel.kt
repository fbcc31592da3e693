/*
 * Holds the Compose state behind the desktop phone window and mediates between the UI, a SIP call
 * core, on-disk stores and the audio platform. UI mutations happen on the Swing event thread
 * through ui(). Blocking storage work runs in order on one io thread through work(), which also
 * drives the busy flag and error messages. Audio routing runs on an audio worker under audioLock,
 * and transcript reads run on a separate reader thread whose results are dropped once a revision
 * counter moves on. Core callbacks arrive through the companion functions and are posted back to
 * the UI thread. init loads everything before any automatic connect, and close() stops the timers,
 * threads and the core.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.product.AccountStartUpdate
import pl.aldemex.sip.product.CallNoteLimitException
import pl.aldemex.sip.product.ColleagueConfig
import pl.aldemex.sip.product.DdiEntry
import pl.aldemex.sip.product.InternalDirectory
import pl.aldemex.sip.product.InternalDirectoryEntry
import pl.aldemex.sip.product.InternalNumbers
import pl.aldemex.sip.product.MyNumbers
import pl.aldemex.sip.product.ProductAccountEntry
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductCallAccounts
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.ProductDialAccountDecision
import pl.aldemex.sip.product.ProductDialSource
import pl.aldemex.sip.product.ProductEndpoint
import pl.aldemex.sip.product.ProductOutgoingSelection
import pl.aldemex.sip.product.ProductRegistrationRetryPolicy
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductSkin
import pl.aldemex.sip.product.ProductUserMessages
import pl.aldemex.sip.recording.ServiceCode
import pl.aldemex.sip.recording.ServiceCodeResult
import pl.aldemex.sip.transfer.TransferPhase

/**
 * The one model behind the desktop window. The application passes only [networkEnabled] and
 * [updatesEnabled]; the other parameters default to the real parts of the program.
 */
class DesktopModel internal constructor(
    private val store: DesktopStore = DesktopStore(),
    // The native core is built over NativeSipBridge unless a caller passes its own factory.
    private val coreFactory: (((DesktopCore.State) -> Unit, (DesktopCore.CallSummary) -> Unit) -> DesktopCalls)? = null,
    // Off: no account connects and no discovery runs.
    private val networkEnabled: Boolean = true,
    private val updatesEnabled: Boolean = true,
    private val autoConnect: Boolean = networkEnabled,
    val wavMode: Boolean = System.getenv("BITCALLER_AUDIO") == "aufile",
    private val enableDiscovery: Boolean = networkEnabled,
    private val enableRinger: Boolean = true,
    private val recordingStore: DesktopRecordings = DesktopRecordings(),
    private val support: DesktopSupport = DesktopSupport(),
    private val contactsStore: DesktopContactsStore = DesktopContactsStore(),
    private val audio: AudioPlatform = DesktopPlatforms.current.audio,
    playbackFactory: ((String, Boolean) -> Unit) -> DesktopPlayback = { audio.playback(it) },
) : AutoCloseable {
    // Created on first use, so the update machinery exists only once prepareUpdate or a caller
    // reads it.
    val updates by lazy { DesktopUpdates() }
    // Replaced as a whole after loads and merged saves; background threads read routeSettings
    // instead of this Compose state.
    var settings by mutableStateOf(DesktopSettings())
    private set
    // Starts with the default install and is installed again whenever a load or save brings a
    // language.
    var text by mutableStateOf(DesktopText.install())
    private set
    var accountRequired by mutableStateOf(false)
    private set
    var accounts by mutableStateOf(emptyList<DesktopAccount>())
    private set
    var history by mutableStateOf(emptyList<DesktopHistoryEntry>())
    private set
    // Set only by onCallEnded for a MISSED outcome; cleared when that entry is marked seen or
    // deleted, or when history is cleared.
    var latestMissed by mutableStateOf<DesktopHistoryEntry?>(null)
    private set
    // A request counter: the UI reacts to each increment, and the absolute value carries no
    // meaning. settingsNavigationRequest and callbackRequest work the same way.
    var historyRequest by mutableStateOf(0)
    private set
    var settingsDestination by mutableStateOf(DesktopSettingsPage.AUDIO)
    private set
    var settingsNavigationRequest by mutableStateOf(0)
    private set
    var callbackRequest by mutableStateOf(0)
    private set
    // Holds at most the last 64 symbols sent; onCallState clears it when the call id changes or no
    // call is in progress.
    var dtmfDigits by mutableStateOf("")
    private set
    var contacts by mutableStateOf(emptyList<DesktopContact>())
    private set
    // The latest snapshot pushed by the core, replaced only in onCallState on the UI thread; most
    // gates such as canDial and canManageAccounts read it.
    var call by mutableStateOf(DesktopCore.State())
    private set
    // The account leading the current connection or call; connect's queued work compares against
    // it to drop a connection that was superseded before the worker ran.
    var connectedAccountId by mutableStateOf<String?>(null)
    private set
    // True while pendingWork is above zero, so it stays set until every queued work() action has
    // finished its UI step.
    var busy by mutableStateOf(false)
    private set
    // Backing state for message; every write must go through the message setter so that the
    // revision and flags stay in step.
    private var displayedMessage by mutableStateOf<String?>(null)

    var message: String?
        get() = displayedMessage
        // Each write bumps messageRevision and resets both flags. Callers that want a flag set
        // must assign it after the message, as showSuccess and onCallState do; assigning it first
        // would be undone.
        private set(value) {
            messageRevision += 1
            displayedMessage = value
            messageFromCall = false
            messageIsSuccess = false
        }
    val trayHintDismissed: Boolean
        get() = settings.trayHintDismissed
    // Marks the current message as call-related, so onCallState can clear it when a new call
    // starts or becomes active. It is plain state, not observed by Compose.
    private var messageFromCall = false
    var messageIsSuccess by mutableStateOf(false)
        private set
    // Incremented once for each transition from in-call to not-in-call in onCallState.
    var completedCallSequence by mutableStateOf(0)
        private set
    // Lets work() tell whether any message was posted between submitting an action and finishing
    // it.
    private var messageRevision = 0L
    var reconnecting by mutableStateOf(false)
    private set
    // Backoff for whole-runtime registration failures; failures of single accounts use their own
    // policies in accountRetry.
    private val registrationRetry = ProductRegistrationRetryPolicy()
    // Kept in insertion order: disconnect(account) promotes the first remaining id to the selected
    // account.
    private val desiredAccounts = LinkedHashSet<String>()
    // Maps account id to a native slot from 1 to 10 with no two accounts sharing one; cleared
    // whenever the runtime has to start again.
    private val nativeSlots = LinkedHashMap<String, Int>()
    private val accountRetry = mutableMapOf<String, ProductRegistrationRetryPolicy>()
    // At most one pending timer per account; an id present here stops updateAccountRecovery from
    // scheduling another for it.
    private val accountRecoveryTimers = mutableMapOf<String, Timer>()
    // Accounts that have reached state 3 at least once; passed to the retry policy as the "was
    // registered" input when computing a delay.
    private val registeredAccounts = mutableSetOf<String>()
    var dialCoolingDown by mutableStateOf(false)
    private set
    // Set by dialAs before the dial is queued and cleared by onCallState or by the dial work when
    // nothing reached the core; while set, canDial is false.
    var dialPending by mutableStateOf(false)
    private set
    var microphoneAccessDenied by mutableStateOf(false)
    private set
    var number by mutableStateOf("")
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
    var transcriptVersions by mutableStateOf(emptyMap<String, DesktopTranscriptVersions>())
    private set
    var transcriptVersionCounts by mutableStateOf(emptyMap<String, Int>())
    private set
    var transcriptPreviewId by mutableStateOf<String?>(null)
    private set
    var transcriptPreviewPosition by mutableStateOf<Long?>(null)
    private set
    var transcriptEditDraft by mutableStateOf<DesktopTranscriptEditDraft?>(null)
    private set
    var transcriptLoadingId by mutableStateOf<String?>(null)
    private set
    var transcriptSearchResults by mutableStateOf(emptySet<String>())
    private set
    var transcriptSearchMatches by mutableStateOf(emptyMap<String, DesktopTranscriptSegment>())
    private set
    var conversationQuery by mutableStateOf("")
    private set
    var transcriptSearching by mutableStateOf(false)
    private set
    private var transcriptSearchQuery = ""
    // One daemon thread, so transcript opens, searches and index reads run one at a time in
    // submission order; the revision counters discard results that a later request has superseded.
    private val transcriptReader = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "bitcaller-transcript-files").apply { isDaemon = true }
    }
    // This field and the volatile fields below are snapshots written on the UI thread by
    // refreshTranscriptionPolicy (or onCallState), so the transcription service's threads can read
    // them without touching Compose state.
    @Volatile
    private var transcriptionOptions = DesktopTranscriptionOptions()
    @Volatile
    private var transcriptionAccounts = emptyList<DesktopAccount>()
    @Volatile
    private var transcriptionHistory = emptyList<DesktopHistoryEntry>()
    @Volatile
    private var transcriptionRecordings = emptyList<DesktopRecording>()
    // False while a call is in progress or a waiting call is being answered; onCallState keeps it
    // current and notifies the service when that changes.
    @Volatile
    private var transcriptionCanRun = true
    // The job ids seen as completed in the last snapshot; a different set triggers
    // refreshTranscripts so new transcript files appear.
    private var completedTranscriptions = emptySet<String>()
    // Built on first use. Its callbacks go through companion functions that read only the volatile
    // snapshots, because the service calls them from its own threads.
    private val transcriptionService by lazy {
        DesktopTranscriptionService(
            recordingStore,
            { transcriptionOptions },
            { id -> isTranscriptionAllowed(this, id) },
            { transcriptionCanRun },
            { snapshot -> onTranscriptionSnapshot(this, snapshot) },
        )
    }
    var recording by mutableStateOf(false)
    private set
    var recordingStartedAtMillis by mutableStateOf<Long?>(null)
    private set
    var playingRecording by mutableStateOf<String?>(null)
    private set
    // The completion callback is routed through onPlayerFinished, which posts to the UI thread
    // before touching playingRecording.
    private val player = playbackFactory { id, completed -> onPlayerFinished(this, id, completed) }
    // Read by the recording store's currentAccount lambda off the UI thread, so it is a volatile
    // snapshot refreshed together with the account list.
    @Volatile
    private var recordingAccounts = emptyList<DesktopAccount>()
    // Where the current number came from (dialer or history), fed to ProductOutgoingSelection;
    // editNumber and dialAs reset it to DIALER.
    private var dialSource = ProductDialSource.DIALER
    var inputs by mutableStateOf(emptyList<AudioDevice>())
    private set
    var outputs by mutableStateOf(emptyList<AudioDevice>())
    private set
    var audioUnavailable by mutableStateOf(false)
    private set
    // Three states: null before the first device read, then true or false for whether the last
    // read returned a device catalog.
    var audioDevicesRead by mutableStateOf<Boolean?>(null)
    private set
    var microphoneVolumePercent by mutableStateOf<Int?>(null)
        private set
    var microphoneLevelUnavailable by mutableStateOf(false)
        private set
    // With the Windows platform and the default config root, diagnostics go under the platform's
    // state path; in every other case they go under the store's own root.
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

    // The ringer reports a failure from its own thread, so the message is posted to the UI thread.
    private val ringer = audio.ringer {
        ui { message = text["desktop_ring_failed"] }
    }
    // Guards liveEcho, liveMicrophone, callInputDevice and the retired lists, and serialises route
    // and device calls made from the UI, io and audio worker threads.
    private val audioLock = Any()
    // Microphone level sessions whose close failed. They are retried on each cleanup, and while
    // any remain, prepareMicrophone refuses to open a new one.
    private val retiredMicrophones = mutableListOf<AutoCloseable>()
    // Echo sessions whose close failed or that were replaced; releaseIdleCallAudio retries closing
    // them and keeps only those that fail again.
    private val retiredEcho = mutableListOf<EchoSession>()
    private val audioWorker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "bitcaller-audio-route").apply { isDaemon = true }
    }
    // One thread, so work() actions and the direct io.execute tasks run strictly in submission
    // order, and the initial load in init finishes before later work reads the store.
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bitcaller-storage").apply { isDaemon = true }
    }
    private var recoveryTimer: Timer? = null
    private var connectionDesired = false
    private var registeredInRuntime = false
    // A System.nanoTime deadline checked by canDial alongside dialCoolingDown; the timer flag
    // drives the UI, and the deadline still holds if the timer fires late.
    private var dialBlockedUntilNanos = 0L
    private var dialCooldownTimer: Timer? = null
    // The call id seen when the dial was queued. An ended or failed state that still carries this
    // id belongs to the previous call, so it does not clear dialPending.
    private var pendingDialPreviousCallId = 0L
    // Tells ProductUserMessages.callOutcome that the user ended the call; reset when the next call
    // starts.
    private var localEndRequested = false
    // An account to connect once all pending work has drained; the finally step of work() consumes
    // it because connect refuses while busy.
    private var connectAfterSave: String? = null
    private var discoveryService: DiscoveryPlatform? = null
    @Volatile
    private var transcriptSearchRevision = 0L

    @Volatile
    private var transcriptOpenRevision = 0L

    @Volatile
    private var transcriptIndexRevision = 0L
    private var transcriptSearchTask: ScheduledFuture<*>? = null
    // Bumped by each play and stop request; a play whose UI step finds a different value was
    // superseded and does not start.
    private var playbackRequest = 0L
    private var recordingStarting = false
    // Call id and transferred operation id of the last call that automatic recording handled, so
    // each such pair triggers at most one automatic start.
    private var automaticRecordingCall: Pair<Long, Long?>? = null
    // The last confirmed number check already saved; an equal result arriving again in later state
    // snapshots is not saved twice.
    private var handledNumberCheck: DesktopNumberCheckState? = null
    // The account a history callback came from; ProductOutgoingSelection may prefer it, and
    // editNumber or a dial clears it.
    private var callbackAccountId: String? = null
    private var liveEcho: EchoSession? = null

    private var liveMicrophone: AutoCloseable? = null
    // The microphone fixed when call audio was prepared. It stays until audio is released, so
    // later rerouting keeps the same device rather than falling back to the configured one.
    private var callInputDevice: String? = null
    // Set by releaseCallAudio and consumed by releaseIdleCallAudio once no call holds audio;
    // withCallAudio clears it so that a release still pending does not tear down the new call's
    // audio.
    @Volatile
    private var audioReleaseRequested = false
    @Volatile
    private var routeSettings: DesktopSettings? = null
    private var core: DesktopCalls? = null
    // Counts queued work() actions; only the UI thread changes it, in work() and in its finally
    // step.
    private var pendingWork = 0
    @Volatile
    private var closed = false
    // Set when the user hangs up a ringing incoming call, so onCallEnded can record REJECTED
    // rather than MISSED.
    private var locallyRejected = false

    /** Returns true and flags the notice when no account is configured yet. */
    fun requireAccount(): Boolean {
        if (accounts.isNotEmpty()) return false
        accountRequired = true
        return true
    }

    fun dismissAccountRequired() {
        accountRequired = false
    }

    // Counts unseen MISSED entries, recomputed from the current history on each read.
    val missedCount: Int get() = history.count { it.outcome == DesktopCallOutcome.MISSED && !it.seen }

    internal fun openSettings(page: DesktopSettingsPage) {
        settingsDestination = page
        settingsNavigationRequest += 1
    }

    // False until the first device read succeeds and always false in wav mode; afterwards true
    // when the platform finds no usable input for the configured device.
    val microphoneMissing: Boolean
        get() = !wavMode && audioDevicesRead == true &&
            !audio.inputAvailable(inputs, settings.inputDevice)

    fun dismissMicrophoneAccessNotice() {
        microphoneAccessDenied = false
    }

    /** True while a call, a dial attempt or a number check is in progress. */
    internal val updateBusy: Boolean
        get() = busy || dialPending || call.inCall || call.waitingCall != null ||
            call.waitingAnswerInProgress || call.numberCheck?.inProgress == true

    // Every clause must hold. A service entry needs neither a normalisable number nor a ready
    // registration, so while unregistered only a service entry can dial, and dial() routes it to
    // applyServiceCode without the core.
    val canDial: Boolean
        get() = !dialCoolingDown && System.nanoTime() >= dialBlockedUntilNanos && !dialPending && !busy &&
            !call.inCall && call.waitingCall == null && call.numberCheck?.inProgress != true &&
            (ProductDialNumberPolicy.normalize(number) != null ||
            ServiceCode.isServiceEntry(number)) &&
            (call.ready || ServiceCode.isServiceEntry(number))

    // Builds one TextFieldValue per segment, index-aligned with the version's segments, so
    // updateTranscriptDraft can address them by position.
    internal fun beginTranscriptEdit(id: String, version: DesktopTranscriptVersion) {
        val values = version.transcript.segments.map { TextFieldValue(it.text) }
        transcriptEditDraft = DesktopTranscriptEditDraft(id, version.id, values)
    }

    internal fun updateTranscriptDraft(index: Int, value: TextFieldValue) {
        val draft = transcriptEditDraft ?: return
        // An index outside the draft's segment list, like an update with no draft open, is
        // ignored.
        if (index !in draft.values.indices) return
        // Copies the list before replacing the element so that Compose sees a new draft object
        // rather than an in-place change.
        val values = draft.values.toMutableList().also { it[index] = value }
        transcriptEditDraft = draft.copy(values = values)
    }

    internal fun cancelTranscriptEdit() {
        transcriptEditDraft = null
    }

    // Preview state is set and playback seeks only after the transcript has loaded; with no offset
    // nothing starts playing.
    internal fun previewTranscript(id: String, startOffsetMs: Long? = null) {
        openTranscript(
            id = id,
            opened = {
                transcriptPreviewId = id
                transcriptPreviewPosition = startOffsetMs
                if (startOffsetMs != null) playRecording(id, startOffsetMs)
            }
        )
    }

    val transcriptionAvailable: Boolean get() = accounts.any { DesktopRecordings.transcriptionAllowed(it) }

    // Checks run in order: no accounts at all first, then accounts where none allow transcription,
    // and a generic key otherwise.
    val transcriptionUnavailableReason: String
        get() = when {
            accounts.isEmpty() -> "desktop_transcription_no_account"
            accounts.none { it.settings.transcriptionAllowed } -> "desktop_transcription_admin_disabled"
            else -> "desktop_transcription_unavailable"
        }

    fun playbackPositionMillis(): Long = player.positionMillis

    // Rebuilt on every read from the current accounts and default, so it never lags behind either.
    val accountSummaries: ProductCallAccounts
        get() = ProductCallAccounts.of(accounts.map { it.settings }, defaultAccountId)

    fun accountName(account: DesktopAccount): String =
        accountSummaries.find(account.id)?.name ?: account.displayName()

    // An explicit choice wins. Otherwise this runs the same resolution as dial(): Use falls back
    // to the first account when it names none, and Ask previews no account.
    val outgoingPreviewAccountId: String?
        get() = outgoingAccountId ?: when (val decision = ProductOutgoingSelection.resolve(
            settings.callAccountChoice,
            dialSource,
            callbackAccountId,
            accounts.map { it.id },
            defaultAccountId
        )) {
            is ProductDialAccountDecision.Use -> decision.accountId ?: accounts.firstOrNull()?.id
            is ProductDialAccountDecision.Ask -> null
        }

    init {
        // The route watchdog runs only with real audio, a native core and automatic connection.
        // Every 500 ms it first releases idle call audio, then reapplies the route during a call.
        if (!wavMode && autoConnect && coreFactory == null) {
            audioWorker.scheduleWithFixedDelay({
                releaseIdleCallAudio()
                // Outside a call or a waiting answer, or before settings load, the tick stops
                // after the cleanup above.
                val required = routeSettings?.takeIf { call.inCall || call.waitingAnswerInProgress } ?: return@scheduleWithFixedDelay
                try {
                    synchronized(audioLock) {
                        // With echo cancellation the echo session's devices win, then the call's
                        // microphone, then the configured input; without it the configured output
                        // is used directly.
                        audio.route(
                            if (required.echoCancellation) liveEcho?.inputDevice ?: callInputDevice ?: required.inputDevice else callInputDevice ?: required.inputDevice,
                            if (required.echoCancellation) liveEcho?.outputDevice ?: required.outputDevice else required.outputDevice,
                        )
                    }
                    // After a successful route, availability mirrors the last device read; any
                    // exception marks audio unavailable.
                    ui { audioUnavailable = audioDevicesRead == false }
                } catch (_: Exception) { ui { audioUnavailable = true } }
            }, 500, 500, TimeUnit.MILLISECONDS)
        }
        // Queued before any other work, so on the single io thread every later action sees the
        // loaded store. busy stays true meanwhile, which blocks account management.
        work {
            val loaded = store.loadSettings()
            val loadedAccounts = store.loadAccounts()
            val loadedHistory = store.loadHistory()
            val contactLoad = runCatching(contactsStore::load)
            val loadedContacts = contactLoad.getOrDefault(emptyList())
            val loadedDefault = store.defaultAccountId()
            // Expired recordings are pruned first, so the list read next does not show them.
            recordingStore.retain(loaded.retentionDays)
            val loadedRecordings = recordingStore.list()
            val peripherals = audio.devices()
            ui {
                settings = loaded
                routeSettings = loaded
                text = DesktopText.install(settings.language)
                accounts = loadedAccounts; history = loadedHistory; contacts = loadedContacts
                if (contactLoad.isFailure) {
                    message = text["contacts_invalid"]
                }
                recordings = loadedRecordings
                // Runs after recordings is assigned because it snapshots that list for the
                // transcript reader.
                refreshTranscripts()
                defaultAccountId = loadedDefault
                // Besides discovery, this refreshes the account snapshots used by recording and
                // transcription.
                refreshDiscovery()
                inputs = peripherals?.first.orEmpty()
                outputs = peripherals?.second.orEmpty()
                audioUnavailable = peripherals == null
                audioDevicesRead = peripherals != null
                // Only a saved selected account that still exists starts a restore. The finally
                // step of work() is queued before the nested ui, so busy is already cleared when
                // connect checks canManageAccounts.
                if (autoConnect) {
                    // Restores the saved connection, led by the saved selected account. The nested
                    // ui posts the connect after this state update.
                    loadedAccounts.find { it.id == loaded.selectedAccountId }?.let { account ->
                        ui { connect(account, restoreSaved = true) }
                    }
                }
            }
        }
    }

    // Runs the action on the IO thread, keeping the busy flag and reporting failures as messages.
    private fun work(action: () -> Unit) {
        // After close no new work is queued, so busy cannot be set with nothing left to clear it.
        if (closed) return
        // On success the message is cleared only if nothing posted one meanwhile; an error left
        // from an earlier attempt disappears, while a success notice posted by the action stays,
        // because its ui step ran first and bumped the revision.
        val previousMessageRevision = messageRevision
        pendingWork += 1
        busy = true
        io.execute {
            var succeeded = false
            try {
                action()
                succeeded = true
            } catch (_: CallNoteLimitException) {
                ui { message = text.get("call_note_limit") }
            } catch (failure: DesktopTranscriptionException) {
                ui { message = text.get(failure.safeMessage) }
            } catch (_: SecretStorageException) {
                ui { message = text.get("desktop_secret_unavailable") }
            } catch (_: DesktopEchoCancellation.Unavailable) {
                ui { message = text.get("desktop_echo_failed") }
            } catch (_: Throwable) {
                ui { message = text.get("desktop_error") }
            } finally {
                // Runs on the UI thread after every message the action posted, because those were
                // queued earlier.
                ui {
                    if (succeeded && messageRevision == previousMessageRevision) {
                        message = null
                    }
                    pendingWork -= 1
                    busy = pendingWork > 0
                    // A deferred connect runs only once all work has drained, since connect itself
                    // refuses while busy.
                    if (!busy) {
                        val id = connectAfterSave.also { connectAfterSave = null }
                        accounts.firstOrNull { it.id == id }?.let { account ->
                            connect(account)
                        }
                    }
                }
            }
        }
    }

    // Actions posted after close are dropped, so late callbacks from threads that are shutting
    // down cannot touch state.
    private fun ui(action: () -> Unit) {
        SwingUtilities.invokeLater {
            if (!closed) action()
        }
    }

    // Order matters: players, readers, timers, discovery and the ringer stop first, then the core
    // closes and is given up to 15 seconds, then the io queue drains for up to 15 seconds, and
    // only then are audio sessions closed under the lock.
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        player.close()
        transcriptReader.shutdownNow()
        transcriptionService.close()
        connectionDesired = false
        recoveryTimer?.stop()
        recoveryTimer = null
        dialCooldownTimer?.stop()
        accountRecoveryTimers.values.forEach { it.stop() }
        accountRecoveryTimers.clear()
        discoveryService?.close()
        ringer.close()
        audioWorker.shutdownNow()
        core?.close()
        (core as? DesktopCore)?.awaitClosed(15L)
        // Queued actions may still run until termination; their ui steps are dropped because
        // closed is already set.
        io.shutdown()
        io.awaitTermination(15, TimeUnit.SECONDS)
        // Close failures on echo sessions are swallowed here because nothing remains to retry
        // them.
        synchronized(audioLock) {
            retireMicrophone()
            runCatching { liveEcho?.close() }
            liveEcho = null
            retiredEcho.forEach { echo -> runCatching { echo.close() } }
            retiredEcho.clear()
        }
    }

    // canStart is rechecked after each slow step because device reads and opening echo can take a
    // while, and the call may have ended or changed meanwhile. In wav mode or with a supplied
    // core, no device handling happens.
    private fun withCallAudio(canStart: () -> Boolean = { true }, action: () -> Unit) {
        if (closed || !canStart()) return
        if (wavMode || coreFactory != null) {
            if (canStart()) action()
            return
        }
        synchronized(audioLock) {
            if (closed || !canStart()) return
            // The route copy is used because this runs on the io thread, where settings is Compose
            // state owned by the UI.
            val policy = routeSettings ?: settings
            val microphoneDevice = callInputDevice ?: policy.inputDevice
            // A denied microphone is reported through the notice flag, and the action does not
            // run.
            val denied = audio.microphoneAccessDenied(microphoneDevice)
            ui { microphoneAccessDenied = denied }
            if (denied || closed || !canStart()) return
            val catalog = audio.devices()
            ui {
                inputs = catalog?.first.orEmpty()
                outputs = catalog?.second.orEmpty()
                audioDevicesRead = catalog != null
                audioUnavailable = catalog == null
            }
            if (closed || !canStart()) return
            // An active call microphone is reused only while it is still in the catalog; if it
            // vanished, takeIf stops the fallback to the configured device. Example: a waiting
            // call is answered after the first call's headset was unplugged, so the action is
            // skipped and a microphone message appears.
            val selectedInput = if (catalog == null) {
                ui { message = text["desktop_audio_devices_unavailable"] }
                return
            } else try {
                callInputDevice?.let { active ->
                    catalog.first.firstOrNull { it.name == active }?.name
                } ?: takeIf { callInputDevice == null }?.let {
                    audio.resolveInput(catalog.first, policy.inputDevice)
                }
            } catch (_: Exception) {
                ui {
                    audioUnavailable = true
                    message = text["desktop_audio_devices_unavailable"]
                }
                return
            } ?: run {
                ui {
                    message = text[
                        if (policy.inputDevice.isBlank() || policy.inputDevice == "default") "desktop_microphone_missing"
                        else "desktop_microphone_unavailable"
                    ]
                }
                return
            }
            if (closed || !canStart()) return
            val existingEcho = liveEcho
            var preparedEcho: EchoSession? = existingEcho
            var committed = false
            // Records whether this call picked the microphone, so a rollback frees only a
            // microphone that this attempt bound.
            val startedUsingDefaultInput = callInputDevice == null
            try {
                // An existing echo session is reused; otherwise openEcho may yield no session, in
                // which case the selected input and the configured output go to the core.
                val session = existingEcho ?: audio.openEcho(
                    policy.echoCancellation,
                    selectedInput,
                    policy.outputDevice,
                ).also { preparedEcho = it }
                if (closed || !canStart()) return
                core?.setAudioDevices(
                    session?.inputDevice ?: selectedInput,
                    session?.outputDevice ?: policy.outputDevice,
                )
                liveEcho = session
                callInputDevice = selectedInput
                prepareMicrophone(policy, selectedInput)
                // Cancels a release still pending from an earlier call end, so the worker does not
                // strip this call's audio.
                audioReleaseRequested = false
                action()
                committed = true
            } finally {
                // When the action threw or canStart failed after preparation, the previous echo
                // session and core devices are restored. A new session is closed, or kept in
                // retiredEcho if closing fails.
                if (!committed) {
                    if (startedUsingDefaultInput) {
                        retireMicrophone()
                        callInputDevice = null
                    }
                    val replacement = preparedEcho
                    if (replacement !== existingEcho) {
                        liveEcho = existingEcho
                        runCatching {
                            core?.setAudioDevices(
                                existingEcho?.inputDevice ?: policy.inputDevice,
                                existingEcho?.outputDevice ?: policy.outputDevice,
                            )
                        }
                        if (replacement != null && runCatching { replacement.close() }.isFailure) {
                            retiredEcho.add(replacement)
                        }
                    }
                }
            }
        }
    }

    private fun prepareMicrophone(policy: DesktopSettings, input: String) {
        // Only with automatic level on and no session open, and never for wav mode or a supplied
        // core.
        if (!policy.automaticMicrophoneLevel || liveMicrophone != null || wavMode || coreFactory != null) return
        retryMicrophoneCleanup()
        // Any microphone session that still fails to close blocks opening another on the same
        // device; the failure is reported instead.
        if (retiredMicrophones.isNotEmpty()) {
            microphoneLevelFailed()
            return
        }
        try {
            // The session stays quiet while the model is closed, the call is muted or hold is
            // active (any non-zero holdState); its failures report through microphoneLevelFailed.
            liveMicrophone = audio.microphoneLevel(
                input,
                { closed || call.muted || call.holdState != 0 },
                ::microphoneLevelFailed,
            )
            ui { microphoneLevelUnavailable = false }
        } catch (_: Exception) {
            microphoneLevelFailed()
        }
    }

    private fun microphoneLevelFailed() = ui {
        microphoneLevelUnavailable = true
        message = text["desktop_microphone_level_unavailable"]
    }

    // Moves the live session to the retired list first, so one that fails to close is retried
    // later rather than lost.
    private fun retireMicrophone() {
        liveMicrophone?.let(retiredMicrophones::add)
        liveMicrophone = null
        retryMicrophoneCleanup()
    }

    // Sessions that close are removed; each failure stays queued and posts the level-unavailable
    // notice.
    private fun retryMicrophoneCleanup() {
        val pending = retiredMicrophones.iterator()
        while (pending.hasNext()) {
            runCatching { pending.next().close() }
                .onSuccess { pending.remove() }
                .onFailure { microphoneLevelFailed() }
        }
    }

    // Only flags the request and schedules a pass; releaseIdleCallAudio does the work, and the 500
    // ms watchdog also picks up the flag.
    private fun releaseCallAudio() {
        if (wavMode || coreFactory != null || closed) return
        audioReleaseRequested = true
        audioWorker.execute { releaseIdleCallAudio() }
    }

    private fun releaseIdleCallAudio() {
        synchronized(audioLock) {
            // Nothing is released while a call, a waiting answer or a dial still needs the
            // devices; the flag stays for a later pass.
            if (call.inCall || call.waitingAnswerInProgress || dialPending) return
            if (audioReleaseRequested) {
                val policy = routeSettings ?: settings
                // Resets the core to the configured devices before dropping echo and the call
                // microphone, so the next call starts from the settings.
                runCatching { core?.setAudioDevices(policy.inputDevice, policy.outputDevice) }
                liveEcho?.let(retiredEcho::add)
                liveEcho = null
                retireMicrophone()
                callInputDevice = null
                audioReleaseRequested = false
            }
            // Retired echo sessions are retried on every pass whether or not a release was
            // requested.
            val pending = retiredEcho.iterator()
            while (pending.hasNext()) {
                runCatching { pending.next().close() }.onSuccess { pending.remove() }
            }
            retryMicrophoneCleanup()
        }
    }

    fun dismissTrayHint() = saveSettings(settings.copy(trayHintDismissed = true))

    fun mute(muted: Boolean) { core?.setMuted(muted) }
    fun dtmf(symbol: Char) {
        // Only during an active call and only for keypad symbols; any other character, or no core,
        // sends nothing.
        if (call.callState != SipCallFrame.STATE_ACTIVE || symbol !in "0123456789*#" || core == null) return
        core?.dtmf(symbol)
        // Keeps the last 64 symbols, so the visible string is bounded on long calls.
        dtmfDigits = (dtmfDigits + symbol).takeLast(64)
    }

    // Defaults to every unseen entry. The UI updates at once and the store write runs directly on
    // io without the busy flag; the single thread still keeps it in order with other saves.
    fun markHistorySeen(ids: Set<String> = history.filterNot { it.seen }.map { it.id }.toSet()) {
        if (ids.isEmpty()) return
        history = history.map { if (it.id in ids) it.copy(seen = true) else it }
        if (latestMissed?.id in ids) latestMissed = null
        io.execute {
            try {
                store.markHistorySeen(ids)
            } catch (_: Exception) {
                ui { message = text["ac_save_list_failed"] }
            }
        }
    }

    fun openMissedHistory() { historyRequest++ }

    // Refused while any call is in progress; a blank peer is ignored silently.
    fun callbackMissed(entry: DesktopHistoryEntry) {
        if (call.inCall || call.waitingCall != null) {
            message = text["pr_end_the_current_call_first"]
            return
        }
        if (entry.peer.isBlank()) return
        markHistorySeen(setOf(entry.id))
        prepareCallback(entry)
        callbackRequest++
        dial()
    }

    fun dismissMessage() { message = null }

    internal fun showError(key: String) { message = text[key] }
    // message is assigned first because the setter resets messageIsSuccess; the detail, when
    // given, goes on a second line.
    internal fun showSuccess(key: String, detail: String? = null) { message = detail?.let { text[key] + "\n" + it } ?: text[key]; messageIsSuccess = true }

    fun setDefault(accountId: String) = work { store.setDefaultAccount(accountId); ui { defaultAccountId = accountId } }

    private fun createNativeCore(
        state: (DesktopCore.State) -> Unit,
        ended: (DesktopCore.CallSummary) -> Unit,
    ): DesktopCalls =
        DesktopCore(state, ended) { event -> onNativeEvent(this, event) }

    // Creates the core once, with onCallState and onCallEnded as callbacks, then applies the
    // settings' devices under audioLock, preferring the echo session's when echo cancellation is
    // on.
    private fun ensureCore(): DesktopCalls =
        core ?: (coreFactory ?: ::createNativeCore).invoke({ onCallState(this, it) }, ::onCallEnded).also { c ->
                core = c
                // Apply the mic/speaker chosen in Settings to call media. With echo cancellation on,
                // the live echo session's devices take precedence when it has them.
                if (!wavMode) {
                    synchronized(audioLock) {
                        c.setAudioDevices(
                            if (settings.echoCancellation) liveEcho?.inputDevice ?: settings.inputDevice else settings.inputDevice,
                            if (settings.echoCancellation) liveEcho?.outputDevice ?: settings.outputDevice else settings.outputDevice,
                        )
                    }
                }
            }

    private fun desktopTransferCompletion(state: DesktopCore.State): String? {
        // An attended transfer counts when it is for the current call and SUCCEEDED; otherwise a
        // blind transfer for the current call with direction 1 and phase 3. Anything else yields
        // no transfer message.
        val completedTarget = state.attendedTransfer
            ?.takeIf { it.callId == state.callId && it.phase == TransferPhase.SUCCEEDED }
            ?.target
            ?: state.blindTransfer
                ?.takeIf {
                    it.callId == state.callId &&
                        it.direction == 1 &&
                        it.phase == 3
                }
                ?.target
            ?: return null
        val target = desktopTransferNumber(completedTarget)
        // The target is matched against contacts by normalised key, and a blank contact name is
        // skipped.
        val name = target?.let { rawTarget ->
            contacts.firstOrNull { contact ->
                contact.numbers.any { phone -> DesktopContactNumbers.key(phone.number) == DesktopContactNumbers.key(rawTarget) }
            }?.name?.takeIf { it.isNotBlank() }
        }
        // Falls back from contact name to target number to a generic recipient word.
        return text["desktop_transferred_to", name ?: target ?: text["pr_recipient"]]
    }

    // Refuses during any work, call, waiting call or number check, and while the runtime reports 1
    // or 3.
    val canManageAccounts get() = !busy && !call.inCall && call.waitingCall == null && !call.numberCheck?.inProgress.orFalse() && call.runtime !in setOf(1, 3)

    fun accountConnected(id: String): Boolean = call.accounts[id]?.state in setOf(1, 2, 3)

    // SIP 401, 403 and 407 in failure state 4 count as authorization failures.
    fun accountAuthorizationFailed(id: String): Boolean =
        call.accounts[id]?.let { it.state == 4 && it.code in setOf(401, 403, 407) }.orFalse()

    fun accountFailureMessage(id: String): String? =
        call.accounts[id]
            ?.takeIf { it.state == 4 }
            ?.let {
                if (accountAuthorizationFailed(id)) text["desktop_auth_failed"]
                else ProductUserMessages.registrationFailure(it.code, true)
            }

    fun connect(account: DesktopAccount) = connect(account, recovery = false)

    private fun connect(account: DesktopAccount, recovery: Boolean = false, restoreSaved: Boolean = false, retrySlot: Boolean = false) {
        // Silently ignored without network, after close, or while accounts cannot be managed.
        if (!networkEnabled || closed || !canManageAccounts) return
        // Runtime 0 or 4 means the runtime must start over, so the whole desired set has to
        // register again.
        val wasUnregistered = call.runtime in setOf(0, 4)
        // A saved restore takes every account and a full recovery every desired one. Otherwise this
        // account leads, joined by the other desired accounts when the runtime has to start again.
        val desired = when {
            // Example: desiredAccounts holds A and B, the runtime reports 4, and connect(C) runs;
            // desired becomes C, A, B, and C is added to desiredAccounts.
            restoreSaved -> accounts.toList()
            recovery && !retrySlot -> accounts.filter { it.id in desiredAccounts }
            wasUnregistered -> listOf(account) + accounts.filter { it.id != account.id && it.id in desiredAccounts }
            else -> listOf(account)
        }
        if (desired.isEmpty()) return
        desiredAccounts += desired.map { it.id }
        connectionDesired = true
        // A user-initiated connect restarts the backoff; recovery connects keep it so delays keep
        // growing.
        if (!recovery) {
            registrationRetry.reset()
            registeredInRuntime = false
            accountRetry.remove(account.id)?.reset()
        }
        accountRecoveryTimers.remove(account.id)?.stop()
        recoveryTimer?.stop()
        recoveryTimer = null
        reconnecting = recovery
        connectedAccountId = account.id
        if (wasUnregistered) {
            // The runtime starts over, so the old native slots no longer apply.
            nativeSlots.clear()
        }
        desired.forEach { desiredAccount ->
            nativeSlots.getOrPut(desiredAccount.id) {
                call.accounts[desiredAccount.id]?.nativeSlot?.takeIf { !wasUnregistered }
                    ?: (1..10).first { it !in nativeSlots.values }
            }
        }
        val targets = desired.map { it to nativeSlots.getValue(it.id) }
        // The core is created on the UI thread before the work runs, so its callbacks are wired
        // before registration starts.
        val native: DesktopCalls = ensureCore()
        // Captured now so that the registration uses the settings as they were when connect was
        // asked for.
        val capturedSettings: DesktopSettings = settings
        work {
            // Skip when the selection changed before the worker ran.
            if (closed || connectedAccountId != account.id || !connectionDesired) return@work
            savePlanAndConnect(targets, account, native, capturedSettings)
        }
    }

    fun disconnect(account: DesktopAccount) {
        // Removes only this account, and only when accounts can be managed.
        if (!canManageAccounts) return
        // Removing one entry only changes that account.
        desiredAccounts -= account.id
        accountRecoveryTimers.remove(account.id)?.stop()
        accountRetry.remove(account.id)
        registeredAccounts -= account.id
        nativeSlots -= account.id
        // The connection stays desired while any other account remains desired.
        connectionDesired = desiredAccounts.isNotEmpty()
        recoveryTimer?.stop()
        recoveryTimer = null
        reconnecting = false
        registrationRetry.reset()
        if (account.id in call.accounts) {
            core?.removeAccount(account.id)
        }
        // Taken before the work runs, so the stored selection follows the remaining desired order.
        val promotedDefault = desiredAccounts.firstOrNull()
        work {
            val updated = store.loadSettings().copy(selectedAccountId = promotedDefault)
            store.saveSettings(updated)
            ui {
                settings = updated
                // The leading account moves only if it was the one disconnected.
                if (connectedAccountId == account.id) connectedAccountId = promotedDefault
            }
        }
    }

    // Disconnect deregisters every account.
    fun disconnect() {
        // Clears all desired and recovery state before unregistering, so no timer reconnects
        // afterwards.
        if (!canManageAccounts) return
        desiredAccounts.clear()
        nativeSlots.clear()
        connectionDesired = false
        accountRecoveryTimers.values.forEach { it.stop() }
        accountRecoveryTimers.clear()
        accountRetry.clear()
        registeredAccounts.clear()
        recoveryTimer?.stop()
        recoveryTimer = null
        reconnecting = false
        registrationRetry.reset()
        core?.unregister()
        work {
            // Reload before saving so the rest of the stored settings is kept.
            val updated = store.loadSettings().copy(selectedAccountId = null)
            store.saveSettings(updated)
            ui { settings = updated; connectedAccountId = null }
        }
    }

    private fun updateRegistrationRecovery(state: DesktopCore.State) {
        // Accounts are handled first, so per-account timers exist before the runtime-wide decision
        // below.
        updateAccountRecovery(state)
        // A registered runtime ends the runtime backoff; a reconnecting notice clears only when no
        // error is shown.
        if (state.registered) {
            registeredInRuntime = true
            registrationRetry.reset()
            recoveryTimer?.stop()
            recoveryTimer = null
            if (reconnecting && state.error == null) message = null
            reconnecting = false
            return
        }
        if (!connectionDesired || closed) return
        // Only a stopped runtime (0 or 4) with no retry already scheduled, and only for failure
        // codes the policy retries.
        if (state.runtime !in setOf(0, 4) || recoveryTimer != null) return
        val failure = state.registrationFailureCode ?: return
        if (!ProductRegistrationRetryPolicy.shouldRetry(failure)) return
        val delay = registrationRetry.nextDelayMillis(failure, registeredInRuntime).toInt()
        // The reconnecting notice is skipped when the policy shows an authorization error and for
        // 407, leaving the failure message in place.
        reconnecting = !registrationRetry.showAuthorizationError(failure) && failure != 407
        if (reconnecting) message = text.get("pr_reconnecting_241")
        // A Swing timer, so the tick runs on the UI thread and may call connect directly. The
        // delay is at least 1 ms because the policy may return zero.
        recoveryTimer = Timer(delay.coerceAtLeast(1)) {
            // If the connection is no longer wanted or the runtime came back, the timer is dropped
            // without connecting.
            if (!closed && connectionDesired && call.runtime in setOf(0, 4)) {
                if (!busy && !call.inCall && call.waitingCall == null && call.numberCheck?.inProgress != true) {
                    recoveryTimer?.stop()
                    recoveryTimer = null
                    accounts.firstOrNull { account -> account.id == connectedAccountId }?.let { account ->
                        connect(account, recovery = true)
                    }
                    return@Timer
                }
                // A call or number check is in progress; try again shortly.
                recoveryTimer?.initialDelay = 1000
                recoveryTimer?.restart()
                return@Timer
            }
            recoveryTimer?.stop()
            recoveryTimer = null
        }.apply { isRepeats = false; start() }
    }

    private fun updateAccountRecovery(summary: DesktopCore.State) {
        // Per-account retries apply only while the runtime runs (2): a desired account in failure
        // state 4 with a retryable code and no timer yet.
        for ((id, state) in summary.accounts) {
            // A ready account clears its backoff and any pending timer; state 3 also marks it as
            // registered once.
            if (state.ready) {
                if (state.state == 3) registeredAccounts += id
                accountRetry.remove(id)?.reset()
                accountRecoveryTimers.remove(id)?.stop()
                continue
            }
            if (summary.runtime != 2 ||
                state.state != 4 ||
                id !in desiredAccounts ||
                id in accountRecoveryTimers ||
                !ProductRegistrationRetryPolicy.shouldRetry(state.code)
            ) continue
            val retry = accountRetry.getOrPut(id) { ProductRegistrationRetryPolicy() }
            // The delay depends on whether this account was ever registered, so an account that
            // worked before may be retried on a different schedule.
            val delay = retry.nextDelayMillis(state.code, id in registeredAccounts).toInt()
            val timer = Timer(delay.coerceAtLeast(1), null)
            timer.isRepeats = false
            timer.addActionListener {
                // On firing, the account must still be desired, the runtime running and the
                // account still failing; otherwise the timer is dropped.
                if (!closed && id in desiredAccounts && call.runtime == 2) {
                    val current = call.accounts[id]
                    if (current?.state == 4) {
                        // While account operations are blocked, for example during a call, the
                        // timer re-arms for one second and checks again.
                        if (!canManageAccounts) {
                            timer.initialDelay = 1000
                            timer.restart()
                            return@addActionListener
                        }
                        accountRecoveryTimers.remove(id)
                        accounts.firstOrNull { account -> account.id == id }?.let { account ->
                            connect(account, recovery = true, retrySlot = true)
                        }
                        return@addActionListener
                    }
                }
                accountRecoveryTimers.remove(id)?.stop()
            }
            accountRecoveryTimers[id] = timer
            timer.start()
        }
    }

    fun selectOutgoingAccount(id: String) {
        // An id that matches no account clears the choice instead of keeping a stale one.
        outgoingAccountId = id.takeIf { requested -> accounts.any { it.id == requested } }
    }

    fun editNumber(value: String) {
        // Capped at 128 characters; any manual edit drops the callback context.
        number = value.take(128)
        callbackAccountId = null
        dialSource = ProductDialSource.DIALER
    }

    fun prepareCallback(entry: DesktopHistoryEntry) {
        number = entry.peer
        callbackAccountId = entry.accountId
        dialSource = ProductDialSource.HISTORY
        // The callback's own account decides, so a previously chosen outgoing account is dropped.
        outgoingAccountId = null
    }

    fun dial() {
        // A missing account raises the notice and stops the dial; canDial covers cooldown, busy
        // and validity.
        if (requireAccount() || !canDial) return
        // Service entries never reach the core; they are turned into a code and answered locally.
        if (ServiceCode.isServiceEntry(number)) {
            val code = ServiceCode.fromDialer(number)
            number = ""
            applyServiceCode(code)
            return
        }
        if (!call.ready || call.inCall || call.numberCheck?.inProgress == true || busy) return
        // An explicit outgoing account that still exists is dialled directly and ends the method.
        outgoingAccountId?.takeIf { id -> accounts.any { it.id == id } }?.also(::dialAs)?.also { return }
        when (val decision = ProductOutgoingSelection.resolve(settings.callAccountChoice, dialSource, callbackAccountId, accounts.map { it.id }, defaultAccountId)) {
            is ProductDialAccountDecision.Use -> (decision.accountId ?: accounts.firstOrNull()?.id ?: return).also(::dialAs)
            is ProductDialAccountDecision.Ask -> accountChoicePending = true
        }
    }

    fun cancelAccountChoice() { accountChoicePending = false }

    fun dialAs(id: String) {
        if (requireAccount()) return
        val normalized = ProductDialNumberPolicy.normalize(number)
        // The invalid-number notice is marked call-related, so the next call clears it.
        if (normalized == null) {
            message = text.get("pr_invalid_number")
            messageFromCall = true
            return
        }
        if (!canDial || !call.ready || accounts.none { it.id == id }) return
        accountChoicePending = false
        locallyRejected = false
        connectedAccountId = id
        // Captured so onCallState can tell the old call's end from a failure of this dial.
        pendingDialPreviousCallId = call.callId
        dialPending = true
        // Clears the pending dial again when the dial never reached the core.
        work {
            var submitted = false
            try {
                // The canStart check runs again on the io thread, so the dial is skipped if the
                // registration dropped or a call began meanwhile.
                withCallAudio({ call.ready && !call.inCall }) {
                    core?.dial(id, normalized)
                    submitted = true
                }
            } finally {
                if (!submitted) ui { dialPending = false; releaseCallAudio() }
            }
        }
        // Reset at once on the UI thread, so the next dial starts from the dialer defaults even
        // before this one is submitted.
        outgoingAccountId = null
        callbackAccountId = null
        dialSource = ProductDialSource.DIALER
    }

    fun applyServiceCode(code: String) {
        // Every service entry ends with the unavailable notice; the code itself is not used here.
        number = ""; message = ServiceCodeResult.UNAVAILABLE.message
        messageFromCall = true
    }

    fun hold(held: Boolean) { core?.setHeld(held) }

    fun refreshAudioDevices() = work {
        val devices = audio.devices()
        // Volume is read for the input that the configured device resolves to; any failure, or wav
        // mode, leaves it unknown (null).
        val volume = if (wavMode) null else runCatching {
            devices?.let { devs ->
                devs.first?.let { audio.resolveInput(it, settings.inputDevice) }?.let(audio::microphoneVolume)
            }
        }.getOrNull()
        ui {
            inputs = devices?.first.orEmpty()
            outputs = devices?.second.orEmpty()
            audioUnavailable = devices == null
            audioDevicesRead = devices != null
            microphoneVolumePercent = volume
        }
    }

    fun setMicrophoneVolume(percent: Int) {
        // Refused in wav mode, during work or a call, and for values outside 0 to 100.
        if (wavMode || busy || call.inCall || percent !in 0..100) return
        work {
            synchronized(audioLock) {
                // Skipped while a level session owns the microphone, so two controllers never
                // adjust it at once.
                if (closed || call.inCall || liveMicrophone != null) {
                    return@synchronized
                }
                val found = audio.devices()
                val capture = found?.first
                // Missing audio or microphone throws, and work() turns that into the generic error
                // message.
                val resolved = if (capture == null) throw IllegalStateException("Audio unavailable") else audio.resolveInput(capture, settings.inputDevice) ?: throw IllegalStateException("Microphone unavailable")
                val applied = audio.setMicrophoneVolume(resolved, percent)
                ui { microphoneVolumePercent = applied } }
        }
    }

    fun selectAudio(input: String = settings.inputDevice, output: String = settings.outputDevice) {
        if (wavMode) {
            message = text["desktop_audio_restart"]
            return
        }
        work {
            // Settings are reloaded from the store and only the devices change, so other fields
            // saved meanwhile are kept.
            synchronized(audioLock) {
                val stored = store.loadSettings()
                val updated = stored.copy(inputDevice = input, outputDevice = output)
                // capture is true when audio is in use for a call. A ringing incoming call alone
                // does not count, so changing devices while it rings needs no microphone.
                val capture = callInputDevice != null || liveEcho != null || call.inCall && call.callState != SipCallFrame.STATE_INCOMING || call.waitingAnswerInProgress
                val found = audio.devices()
                ui {
                    inputs = found?.first ?: emptyList()
                    outputs = found?.second ?: emptyList()
                    audioDevicesRead = found != null
                    audioUnavailable = found == null
                }
                if (found == null) {
                    ui { message = text["desktop_audio_devices_unavailable"] }
                    return@work
                }
                val resolvedInput = try {
                    audio.resolveInput(found.first, input)
                } catch (e: Exception) {
                    ui {
                        audioUnavailable = true
                        message = text["desktop_audio_devices_unavailable"]
                    }
                    return@work
                }
                // A missing microphone blocks the change only while capturing; otherwise the
                // configured name is saved as given.
                if (resolvedInput == null && capture) {
                    ui {
                        message = text[
                            if (input.isBlank() || input == "default") {
                                "desktop_microphone_missing"
                            } else {
                                "desktop_microphone_unavailable"
                            },
                        ]
                    }
                    return@work
                }
                // Echo cancellation opens only while capturing, using the resolved input when
                // there is one.
                val nextEcho = audio.openEcho(
                    updated.echoCancellation && capture,
                    resolvedInput ?: input,
                    output,
                )
                // The core route, the platform route and the stored settings change together; any
                // failure rolls back to the last route in use.
                try {
                    core?.setAudioDevices(
                        nextEcho?.inputDevice ?: resolvedInput ?: input,
                        nextEcho?.outputDevice ?: output,
                    )
                    audio.route(
                        (nextEcho?.inputDevice ?: resolvedInput ?: input),
                        (nextEcho?.outputDevice ?: output),
                    )
                    store.saveSettings(updated)
                } catch (error: Exception) {
                    // Roll back to the last working route; if that fails as well, end the call.
                    val last = routeSettings ?: settings
                    // The old route is rebuilt from the echo session or the resolved previous
                    // microphone; if even that fails, the call is hung up so it does not run on a
                    // broken route.
                    runCatching {
                        val oldInput = if (last.echoCancellation) {
                            liveEcho?.inputDevice
                        } else {
                            null
                        } ?: audio.resolveInput(found.first, last.inputDevice) ?: throw IllegalStateException("Previous microphone unavailable")
                        val oldOutput = if (last.echoCancellation) {
                            liveEcho?.outputDevice
                        } else {
                            null
                        } ?: last.outputDevice
                        core?.setAudioDevices(oldInput, oldOutput)
                        audio.route(oldInput, oldOutput)
                    }.onSuccess {
                        runCatching {
                            nextEcho?.close()
                        }.onFailure { retiredEcho += nextEcho ?: return@onFailure }
                    }.onFailure {
                        core?.hangup()
                        nextEcho?.let { retiredEcho += it }
                    }
                    // Rethrown so work() shows an error and does not clear the message.
                    throw error
                }
                // Commit: the new echo session replaces the old one, which is closed or queued in
                // retiredEcho when closing fails.
                val previousEcho = liveEcho
                liveEcho = nextEcho
                routeSettings = updated
                runCatching {
                    previousEcho?.close()
                }.onFailure { retiredEcho += previousEcho ?: return@onFailure }
                // While capturing, the level session is rebuilt on the new microphone and the call
                // keeps that device from now on.
                if (capture && resolvedInput != null) {
                    retireMicrophone()
                    callInputDevice = resolvedInput
                    prepareMicrophone(updated, resolvedInput)
                }
                val volume = resolvedInput?.let {
                    runCatching {
                        audio.microphoneVolume(it)
                    }.getOrNull()
                }
                ui {
                    settings = updated
                    audioUnavailable = false
                    microphoneVolumePercent = volume
                }
            }
        }
    }

    fun refreshDiagnostics() = work {
        val registrations = diagnostics.registrations()
        val bundle = diagnostics.exportText()
        ui {
            registrationHistory = registrations
            diagnosticText = bundle
        }
    }

    fun exportDiagnostics(path: Path) = work {
            val bundle = diagnostics.exportText()
            // CREATE_NEW fails if the file exists, and the file is created readable and writable
            // by the owner only (rw-------).
            DesktopPrivateFiles.open(
                path,
                setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            ).use { channel ->
                val encoded = ByteBuffer.wrap(bundle.toByteArray(Charsets.UTF_8))
                // A channel write may take only part of the buffer, so it loops until everything
                // is written, then forces the data to disk.
                while (encoded.hasRemaining()) channel.write(encoded)
                channel.force(true)
            }
    }

    fun answer() {
        if (call.callState == SipCallFrame.STATE_INCOMING && !busy) {
            // The call id is captured so the answer runs only if that same call is still ringing
            // when the io thread gets to it.
            val incoming = call.callId
            locallyRejected = false
            work { withCallAudio({ call.callState == SipCallFrame.STATE_INCOMING && call.callId == incoming }, { core?.answer() }) }
        }
    }

    fun hangup() {
        if (!call.inCall) return
        // Hanging up a ringing incoming call counts as declining it, which onCallEnded records as
        // REJECTED.
        locallyRejected = call.callState == SipCallFrame.STATE_INCOMING
        localEndRequested = true
        core?.hangup()
    }

    // Blocks dialing for one second after a call ends.
    private fun blockDialAfterCall() {
        // Example: a call ends at nanoTime T; canDial stays false until T + 1,000,000,000, and the
        // timer clears the flag about a second later.
        dialBlockedUntilNanos = System.nanoTime() + 1_000_000_000L
        dialCoolingDown = true
        dialCooldownTimer?.stop()
        dialCooldownTimer = Timer(1_000) { dialCoolingDown = false }.apply {
            isRepeats = false
            start()
        }
    }

    fun updateAccount(accountId: String, onSaved: () -> Unit = {}, change: (ProductAccountSettings) -> ProductAccountSettings): Boolean {
        // Refused with a notice during work, a call or a number check; the return value tells the
        // caller whether the change was queued.
        if (busy || call.inCall || call.numberCheck?.inProgress == true) {
            message = text.get("pr_wait_for_the_current_account_operation")
            return false
        }
        work { applyAccountUpdate(change, accountId, onSaved) }
        return true
    }

    // False when blocked, when the account is missing, or when MyNumbers.put rejects the entry and
    // returns null; true only when updateAccount queued the change.
    fun putNumber(accountId: String, original: String?, name: String, raw: String, main: Boolean, onSaved: () -> Unit = {}): Boolean = !busy && !call.inCall && call.numberCheck?.inProgress != true && accounts.firstOrNull { it.id == accountId }?.let { account ->
        MyNumbers.put(account.settings.myNumbers, original, name, raw, main)
    }?.let { updated -> updateAccount(accountId, onSaved) { withMyNumbers(updated, it) } } == true

    fun deleteNumber(accountId: String, number: String, onSaved: () -> Unit = {}): Boolean =
        updateAccount(accountId, onSaved) { withoutMyNumber(number, it) }

    // Same gates as putNumber; the name is trimmed before InternalDirectory.put checks the entry.
    fun putColleague(accountId: String, original: String?, name: String, number: String, onSaved: () -> Unit = {}): Boolean = !busy && !call.inCall && call.numberCheck?.inProgress != true && accounts.firstOrNull { it.id == accountId }?.let { account ->
        InternalDirectory.put(account.settings.internalNumbers.directory, original, InternalDirectoryEntry(name.trim(), number))
    }?.let { updated -> updateAccount(accountId, onSaved) { withColleagues(updated, it) } } == true

    fun deleteColleague(accountId: String, number: String, onSaved: () -> Unit = {}): Boolean =
        updateAccount(accountId, onSaved) { withoutColleague(number, it) }

    fun checkNumber(accountId: String, number: String, extension: Boolean = false) {
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        // A number check needs internal numbers enabled and a valid extension on the account.
        if (!account.settings.internalNumbers.enabled || !InternalNumbers.validExtension(account.settings.internalNumbers.extension)) {
            message = text.get("ac_number_check_prerequisite")
            return
        }
        // The core must be ready, with no call and no other check running.
        if (!call.ready || call.inCall || call.numberCheck?.inProgress == true) {
            message = text.get("pr_not_registered")
            return
        }
        core?.checkNumber(accountId, number, if (extension) DesktopNumberCheckKind.EXTENSION else DesktopNumberCheckKind.CITY)
    }

    fun browseColleagues(accountId: String) { discoveryService?.browse(accountId) }

    fun stopBrowse() { discoveryService?.stopBrowse() }

    private fun refreshDiscovery() {
        // Snapshots accounts for recording and transcription even when discovery is disabled.
        recordingAccounts = accounts
        refreshTranscriptionPolicy()
        if (!enableDiscovery) return
        val platform = discoveryService ?: DesktopPlatforms.current.discovery(::onDiscoveryState).also { discoveryService = it }
        // Every account is sent each time, so the platform sees the full current list.
        platform.update(accounts.map { ColleagueConfig(it.server, it.login, it.profile, it.settings.internalNumbers.enabled, it.settings.internalNumbers.extensionConfirmed, it.settings.internalNumbers.visibleToColleagues, it.settings.internalNumbers.extension, it.settings.presentedName, it.id) })
    }

    // Pushes each account's settings and incoming policy to the core, so do-not-disturb and
    // blocking changes apply without reconnecting.
    private fun refreshPolicies() {
        recordingAccounts = accounts
        refreshTranscriptionPolicy()
        accounts.forEach {
            core?.updateAccountSettings(it.id, it.settings)
            core?.setIncomingPolicy(it.id, settings.doNotDisturb, settings.blocking, it.settings.secondCallPolicy.effective())
        }
    }

    fun blockNumber(raw: String): Boolean {
        // add returns null when the number is not accepted, and then nothing is saved.
        val policy = settings.blocking.add(raw) ?: return false
        saveSettings(settings.copy(blocking = policy))
        return true
    }

    fun unblockNumber(raw: String) { saveSettings(settings.copy(blocking = settings.blocking.remove(raw))) }

    // Stores a confirmed number check on its account, handling each result only once.
    private fun acceptNumberCheck(result: DesktopNumberCheckState?) {
        // A cleared or CHECKING result forgets the last handled one, so a later identical
        // confirmation is saved again.
        if (result == null || result.result == "CHECKING") {
            handledNumberCheck = null
            return
        }
        // Only a finished CONFIRMED result not equal to the last handled one is saved.
        if (result.result != "CONFIRMED" || result.inProgress || result == handledNumberCheck) return
        handledNumberCheck = result
        work {
            // The account is reloaded from the store; if it is gone, or the number changed since
            // the check began, nothing is saved.
            val account = store.loadAccounts().firstOrNull { it.id == result.accountId } ?: return@work
            val confirmed = if (result.kind == DesktopNumberCheckKind.EXTENSION) {
                if (account.settings.internalNumbers.extension != result.number) return@work
                account.settings.copy(internalNumbers = account.settings.internalNumbers.copy(extensionConfirmed = true))
            } else {
                if (account.settings.myNumbers.none { it.number == result.number }) return@work
                val numbers = account.settings.myNumbers.map { if (it.number == result.number) it.copy(confirmed = true) else it }
                // The city number is confirmed when it matches, and an earlier confirmation is
                // kept.
                account.settings.copy(myNumbers = numbers, internalNumbers = account.settings.internalNumbers.copy(confirmed = account.settings.internalNumbers.confirmed || account.settings.internalNumbers.cityNumber == result.number))
            }
            store.saveAccount(account.copy(productSettings = confirmed))
            val updatedAccounts = store.loadAccounts()
            ui {
                accounts = updatedAccounts
                refreshPolicies()
                refreshDiscovery()
            }
        }
    }

    fun transfer(target: String, consultation: Boolean) {
        // An unusable target is rejected before the core sees it; otherwise consultation or blind
        // transfer is chosen by the flag.
        if (ProductDialNumberPolicy.normalize(target) == null) { message = text.get("ca_invalid_consultation_number"); return }
        if (consultation) core?.consultStart(target) else core?.transferBlind(target)
    }

    fun consultAction(action: Int) { core?.consultAction(action) }

    fun answerWaiting() {
        val snapshot = call.waitingCall ?: return
        if (busy) return
        // Answers only if the waiting call is still the same snapshot when the io thread runs.
        work { withCallAudio({ call.waitingCall == snapshot }) { core?.answerWaiting() } }
    }

    fun rejectWaiting() { core?.rejectWaiting() }

    fun currentCallAccount(): DesktopAccount? {
        // The call's own account wins, so a call on another account is not attributed to the
        // connected one.
        val id = call.accountId ?: connectedAccountId
        return accounts.firstOrNull { it.id == id }
    }

    fun recordingAllowed(): Boolean {
        val account = currentCallAccount() ?: return false
        val value = DesktopRecordings.entitlement(account)
        return value.available
    }

    fun startRecording() {
        val account = currentCallAccount() ?: return
        // Only during an active call, when no recording is running or starting and the account's
        // entitlement allows it.
        if (call.callState != SipCallFrame.STATE_ACTIVE || recording || recordingStarting || !recordingAllowed()) return
        recordingStarting = true
        // Captured now, so the session is labelled with this call's peer and history id even if
        // the state changes before the core calls back.
        val recordedCall = call
        // Shared between the start callback and the completion callback, which may run on
        // different threads, so refreshRecordings can learn the finished id.
        val completedRecordingId = AtomicReference<String?>()
        core?.startRecording(
            { startRecordingSession(account, recordedCall, completedRecordingId, it) },
        ) {
            ui {
                // The saved notice appears only if the recording had actually started.
                if (recording) showSuccess("desktop_recording_saved")
                recording = false
                recordingStartedAtMillis = null
                recordingStarting = false
                refreshRecordings(completedRecordingId.get())
            }
        }
    }

    fun stopRecording() { core?.stopRecording() }

    fun refreshRecordings(completedId: String? = null) = work {
        // Reads recordings and transcript data on io, then applies them together on the UI thread.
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
            // Only a just-completed recording that is present in the list is transcribed
            // automatically, and only when transcription is on and set to automatic.
            if (completedId != null && settings.transcription.enabled && settings.transcription.automatic &&
                saved.any { recording -> recording.id == completedId }
            ) {
                transcribeRecording(completedId)
            }
        }
    }

    fun deleteRecording(id: String) = work {
        // Transcription is cancelled before the file goes, so the service does not read a deleted
        // recording.
        transcriptionService.cancel(id)
        if (playingRecording == id) ui { stopPlayback() }
        recordingStore.delete(id)
        val saved = recordingStore.list()
        ui {
            recordings = saved
            applyTranscriptIndex(transcriptIds - id)
            refreshTranscriptionPolicy()
        }
    }

    fun playRecording(id: String, seekMs: Long = 0, speed: Float = 1f) {
        // No playback during a call.
        if (call.inCall) return
        val request = playbackRequest + 1
        playbackRequest = request
        work {
            val path = recordingStore.playbackPath(id)
            ui {
                // Starts only if still idle and still the latest request; a stop or a newer play
                // in between wins.
                if (!call.inCall && request == playbackRequest) {
                    playingRecording = id
                    player.playFrom(
                        id,
                        path,
                        settings.outputDevice,
                        seekMs.coerceAtLeast(0),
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
        // Only ids with a transcript file can open; the revision makes an earlier pending open
        // give up.
        if (closed || id !in transcriptIds) return
        val revision = transcriptOpenRevision + 1
        transcriptOpenRevision = revision
        transcriptLoadingId = id
        transcriptReader.execute {
            if (closed || revision != transcriptOpenRevision) return@execute
            // Only the primary version's transcript is shown; a read failure or a missing primary
            // gives the file error.
            val versions = runCatching { transcriptionService.versions(id) }.getOrNull()
            val saved = versions?.versions
                ?.firstOrNull { version -> version.id == versions.primaryId }
                ?.transcript
            ui {
                if (revision != transcriptOpenRevision) return@ui
                transcriptLoadingId = null
                if (saved != null && id in transcriptIds) {
                    // Only one transcript is kept in memory at a time, so opening replaces any
                    // previous one.
                    transcripts = mapOf(id to saved)
                    // Safe to assert because saved was taken from versions, so versions is not
                    // null here.
                    transcriptVersions = mapOf(id to versions!!)
                    opened()
                } else {
                    message = text["desktop_transcription_error_file"]
                }
            }
        }
    }

    fun releaseTranscript() {
        // Bumping the revision makes an open still in flight discard its result.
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
        // Runs on io; the change throws on failure, and work() then shows the transcription error.
        val updated = change()
        ui {
            // The open view updates only if this transcript is open; metadata and version counts
            // update in every case.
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
        // Each call records the query, cancels the previous scheduled search and clears results; a
        // blank query ends the search at once.
        if (closed) return
        transcriptSearchQuery = query
        conversationQuery = query
        val revision = transcriptSearchRevision + 1
        transcriptSearchRevision = revision
        transcriptSearchTask?.cancel(false)
        transcriptSearchResults = emptySet()
        transcriptSearchMatches = emptyMap()
        transcriptSearching = query.isNotBlank()
        if (query.isBlank()) return
        // Waits 250 ms, so typing schedules one search instead of one per keystroke; the stop
        // lambda ends a long search once a newer query arrives.
        transcriptSearchTask = transcriptReader.schedule({
            if (closed || revision != transcriptSearchRevision) return@schedule
            val found = runCatching {
                transcriptionService.searchMatches(query) { closed || revision != transcriptSearchRevision }
            }
            ui {
                if (revision != transcriptSearchRevision) return@ui
                // Matches are limited to ids that still have transcripts, since the index may have
                // changed during the search.
                transcriptSearchMatches = found.getOrDefault(emptyMap())
                    .filterKeys { it in transcriptIds }
                transcriptSearchResults = transcriptSearchMatches.keys
                transcriptSearching = false
                if (found.isFailure) message = text["desktop_transcription_error_file"]
            }
        }, 250, TimeUnit.MILLISECONDS)
    }

    fun transcribeRecording(id: String, language: String? = null) {
        val recording = recordings.firstOrNull { it.id == id } ?: return
        // A recording its account may not transcribe shows the reason, while disabled
        // transcription returns silently.
        if (!transcriptionAllowed(recording)) {
            message = text[transcriptionUnavailableReason]
            return
        }
        if (!settings.transcription.enabled) return
        // Snapshots are refreshed before enqueueing, so the service checks permission against
        // current data.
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
        // Falls back to reading the store, so an export works even before the in-memory list has
        // refreshed.
        val recording = recordings.firstOrNull { current -> current.id == id }
            ?: recordingStore.list().firstOrNull { current -> current.id == id }
            ?: error("Recording missing")
        transcriptionService.export(id, path, format, recordingTextHeader(recording))
        ui { showSuccess("desktop_transcription_export_saved") }
    }

    private fun refreshTranscriptionPolicy() {
        // Writes the volatile snapshots from the UI state, then tells the service to check its
        // queue again.
        transcriptionOptions = settings.transcription
        transcriptionAccounts = accounts
        transcriptionHistory = history
        transcriptionRecordings = recordings
        transcriptionService.optionsChanged()
    }

    private fun readTranscriptIds(values: List<DesktopRecording>) =
        values.asSequence().filter(::hasTranscriptFile).map(DesktopRecording::id).toSet()

    private fun readTranscriptMetadata(ids: Set<String>): Map<String, DesktopTranscriptMetadata> =
        ids.mapNotNull { id ->
            runCatching { transcriptionService.metadata(id) }.getOrNull()?.let { id to it }
        }.toMap()

    private fun readTranscriptVersionCounts(ids: Set<String>): Map<String, Int> =
        ids.associateWith { id -> runCatching { transcriptionService.versionCount(id) }.getOrDefault(0) }

    private fun applyTranscriptIndex(saved: Set<String>) {
        // Only transcripts whose recording still exists are indexed, and every per-transcript map
        // is pruned to match.
        transcriptIds = saved.intersect(recordings.map { recording -> recording.id }.toSet())
        transcripts = transcripts.filterKeys { id -> id in transcriptIds }
        transcriptVersions = transcriptVersions.filterKeys { id -> id in transcriptIds }
        transcriptMetadata = transcriptMetadata.filterKeys { id -> id in transcriptIds }
        transcriptVersionCounts = transcriptVersionCounts.filterKeys { id -> id in transcriptIds }
        // A preview of a transcript that disappeared is closed.
        transcriptPreviewId
            ?.takeIf { id -> id !in transcriptIds }
            ?.also { releaseTranscript() }
        // The current search reruns, so results never name dropped transcripts.
        searchTranscripts(transcriptSearchQuery)
    }

    private fun refreshTranscripts() {
        if (closed) return
        // The list is captured on the UI thread because the reader thread must not read Compose
        // state.
        val values = recordings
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
                    // A transcript that is open is reopened so its content reflects the refreshed
                    // files.
                    transcripts.keys.singleOrNull()?.let { openTranscript(it) }
                }
            }
        }
    }

    fun stopPlayback() {
        // Bumping the request makes a play still waiting on io not start.
        playbackRequest++
        player.stop()
        playingRecording = null
    }
    fun recordingPeer(recording: DesktopRecording): Pair<String?, DesktopCallDirection?> =
        historyForRecording(recording)?.let { it.peer to it.direction } ?: (recording.peer to recording.direction)

    fun openRecordingsFolder() = work { recordingStore.openFolder() }

    fun copyRecording(id: String, folder: String, includeText: Boolean = settings.includeRecordingText) = work {
        // Failures get the recording-specific message rather than the generic one from work().
        try {
            copyRecordingTo(includeText, id, folder)
        } catch (expected: Exception) {
            ui { message = text["recording_save_failed"] }
        }
    }

    fun contactName(raw: String?, restricted: Boolean = false): String? =
        DesktopContactNumbers.name(contacts, raw, restricted)

    fun saveContact(contact: DesktopContact, onSaved: () -> Unit = {}) = work {
        // Reloads from the store, replaces any contact with the same id, and appends the new one
        // at the end.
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
        // Rows are merged into the stored contacts by DesktopContactImport before saving.
        val saved = DesktopContactImport.apply(contactsStore.load(), rows)
        contactsStore.save(saved)
        ui {
            contacts = saved
            showSuccess("contacts_saved")
            onSaved()
        }
    }

    internal fun readContactFile(
        path: Path,
        charset: Charset?,
        onError: () -> Unit = {},
        onRead: (List<DesktopContact>?, DesktopCsvTable?) -> Unit,
    ) = work {
        try {
            // Files larger than 16 MiB are rejected.
            require(Files.size(path) <= 16_777_216L)
            val bytes = Files.readAllBytes(path)
            // A .csv name in any case picks the CSV parser with the given charset; any other file
            // is parsed as vCard.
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
        // Exports the stored contacts, not the in-memory list, to an owner-only file that must not
        // already exist.
        val bytes = DesktopVCard.export(contactsStore.load()).toByteArray(Charsets.UTF_8)
        DesktopPrivateFiles.open(
            path,
            setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        ).use { output ->
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) output.write(buffer)
            output.force(true)
        }
        ui { showSuccess("contacts_export_saved") }
    }

    fun dialContact(raw: String, accountId: String) {
        if (requireAccount()) return
        // The raw number must yield a key; the notice is marked call-related, like other dial
        // errors.
        val number = DesktopContactNumbers.key(raw) ?: run {
            message = text["pr_invalid_number"]
            messageFromCall = true
            return
        }
        editNumber(number)
        selectOutgoingAccount(accountId)
        dial()
    }

    fun reportDraft(description: String): DesktopSupportDraft {
        // Names and numbers from the call, discovery peers and contacts are collected and handed
        // to support.draft alongside the description.
        val knownContacts = buildList {
            add(call.caller)
            discovery.peers.forEach { add(it.name); add(it.number) }
            contacts.forEach { contact ->
                add(contact.name)
                add(contact.company)
                add(contact.note)
                contact.numbers.forEach { add(it.number) }
            }
        }
        return support.draft(
            settings.language,
            description,
            accounts,
            history,
            DesktopSupportDiagnostics(
                registered = call.registered,
                inCall = call.inCall,
                audioDevicesRead = audioDevicesRead,
                accountCount = accounts.size,
                settings = settings,
                registrations = call.accounts,
                events = diagnostics.exportText(),
                autostart = runCatching { DesktopPlatforms.current.startup.enabled() }.getOrDefault(false)
            ),
            knownContacts
        )
    }

    fun openReport(draft: DesktopSupportDraft) = work { support.openDraft(draft) }

    fun prepareDialLink(raw: String): Boolean {
        // Unsupported links and calls in progress show an error and return false; otherwise the
        // number and any account are prefilled.
        val route = DesktopDialLink.parse(raw, accounts) ?: run {
            showError("desktop_link_unsupported")
            return false
        }
        if (call.inCall) {
            showError("pr_end_the_current_call_first")
            return false
        }
        editNumber(route.number)
        route.accountId?.let(::selectOutgoingAccount)
        dismissMessage()
        // Called for its side effect: with no account configured, the setup notice appears.
        requireAccount()
        return true
    }

    fun saveManual(
        profile: ProductServiceProfile,
        login: String,
        password: String,
        server: String,
        port: String,
        label: String,
        onSaved: () -> Unit
    ) {
        if (!canManageAccounts) {
            message = text["pr_wait_for_the_current_account_operation"]
            return
        }
        // Checks run in order and the first error found is shown: credentials, then server and
        // port, then label.
        val error = ProductAccountManagement.credentialsError(login, password, false, true)
            ?: ProductAccountManagement.endpointError(server, port)
            ?: ProductAccountManagement.labelError(label)
        if (error != null) {
            message = error
            return
        }
        // The password is copied to a char array that is wiped after saving, whether the save
        // succeeded or not.
        val secret = password.toCharArray()
        work {
            try {
                val account = DesktopAccount(
                    profile = profile,
                    login = login.trim(),
                    server = server.trim(),
                    port = port.toInt(),
                    label = label.trim()
                )
                store.saveAccount(account, secret)
                val refreshed = store.loadAccounts()
                ui {
                    accounts = refreshed
                    // The first saved account becomes the default only when none is set.
                    defaultAccountId = defaultAccountId ?: refreshed.firstOrNull()?.id
                    refreshDiscovery()
                    // The connect is deferred until work drains, because connect refuses while
                    // busy.
                    if (autoConnect || connectionDesired) connectAfterSave = account.id
                    onSaved()
                }
            } finally {
                secret.fill('\u0000')
            }
        }
    }

    fun editCredentials(
        accountId: String,
        login: String,
        password: String,
        server: String,
        port: String,
        onSaved: () -> Unit
    ) {
        if (!canManageAccounts) {
            message = text["pr_wait_for_the_current_account_operation"]
            return
        }
        // Unlike saveManual, the label is not checked here because the stored label is kept
        // unchanged. A password the provider manages is not asked for.
        val managed = accounts.firstOrNull { it.id == accountId }?.managedPassword == true
        // The password is optional for managed accounts; otherwise the same credential rules apply
        // as for a new account.
        val error = ProductAccountManagement.credentialsError(login, password, !managed, true)
            ?: ProductAccountManagement.endpointError(server, port)
        if (error != null) {
            message = error
            return
        }
        val secret = password.toCharArray()
        // The saved account keeps its id, profile, label and settings; editCredentialsInternal
        // wipes the copied password.
        work { editCredentialsInternal(secret, login, server, accountId, port, onSaved) }
    }

    fun delete(account: DesktopAccount) {
        if (!canManageAccounts) return
        // The core forgets the account before the store deletes it, so no registration stays
        // behind.
        if (call.accounts.containsKey(account.id)) core?.removeAccount(account.id)
        desiredAccounts.remove(account.id)
        nativeSlots.remove(account.id)
        accountRecoveryTimers.remove(account.id)?.stop()
        accountRetry.remove(account.id)
        registeredAccounts.remove(account.id)
        connectionDesired = desiredAccounts.isNotEmpty()
        work {
            store.deleteAccount(account.id)
            val refreshedAccounts = store.loadAccounts()
            val refreshedDefault = store.defaultAccountId()
            val refreshedSettings = store.loadSettings()
            ui {
                accounts = refreshedAccounts
                defaultAccountId = refreshedDefault
                settings = refreshedSettings
                refreshDiscovery()
            }
        }
    }

    fun saveSettings(value: DesktopSettings) {
        // The settings as they stood when the save was asked for; each field of value is compared
        // against this to tell what the user changed.
        val baseline = settings
        work {
            val latest = store.loadSettings()
            // Only fields changed since the baseline override the stored settings.
            val merged = latest.copy(
                language = if (baseline.language != value.language) value.language else latest.language,
                darkTheme = if (baseline.darkTheme != value.darkTheme) value.darkTheme else latest.darkTheme,
                inputDevice = if (baseline.inputDevice != value.inputDevice) value.inputDevice else latest.inputDevice,
                outputDevice = if (baseline.outputDevice != value.outputDevice) value.outputDevice else latest.outputDevice,
                selectedAccountId = if (baseline.selectedAccountId != value.selectedAccountId) value.selectedAccountId else latest.selectedAccountId,
                callAccountChoice = if (baseline.callAccountChoice != value.callAccountChoice) value.callAccountChoice else latest.callAccountChoice,
                doNotDisturb = if (baseline.doNotDisturb != value.doNotDisturb) value.doNotDisturb else latest.doNotDisturb,
                blocking = ProductCallBlocking(
                    numbers = (latest.blocking.numbers - (baseline.blocking.numbers - value.blocking.numbers)) +
                        (value.blocking.numbers - baseline.blocking.numbers),
                    blockUnknown = if (baseline.blocking.blockUnknown != value.blocking.blockUnknown)
                        value.blocking.blockUnknown
                    else
                        latest.blocking.blockUnknown
                ),
                automaticRecording = if (baseline.automaticRecording != value.automaticRecording) value.automaticRecording else latest.automaticRecording,
                echoCancellation = if (baseline.echoCancellation != value.echoCancellation) value.echoCancellation else latest.echoCancellation,
                automaticMicrophoneLevel = if (baseline.automaticMicrophoneLevel != value.automaticMicrophoneLevel) value.automaticMicrophoneLevel else latest.automaticMicrophoneLevel,
                skin = if (baseline.skin != value.skin) value.skin
                    else if (baseline.darkTheme != value.darkTheme) {
                        if (value.darkTheme) ProductSkin.NOC else ProductSkin.POMARANCZ
                    } else {
                        latest.skin
                    },
                fontScale = if (baseline.fontScale != value.fontScale) value.fontScale else latest.fontScale,
                retentionDays = if (baseline.retentionDays != value.retentionDays) value.retentionDays else latest.retentionDays,
                ringtone = if (baseline.ringtone != value.ringtone) value.ringtone else latest.ringtone,
                ringVolume = if (baseline.ringVolume != value.ringVolume) value.ringVolume else latest.ringVolume,
                ringDevice = if (baseline.ringDevice != value.ringDevice) value.ringDevice else latest.ringDevice,
                ringAlsoSpeaker = if (baseline.ringAlsoSpeaker != value.ringAlsoSpeaker) value.ringAlsoSpeaker else latest.ringAlsoSpeaker,
                diagnosticLog = if (baseline.diagnosticLog != value.diagnosticLog) value.diagnosticLog else latest.diagnosticLog,
                trayHintDismissed = if (baseline.trayHintDismissed != value.trayHintDismissed) value.trayHintDismissed else latest.trayHintDismissed,
                transcription = mergeDesktopTranscriptionOptions(baseline.transcription, value.transcription, latest.transcription),
                includeRecordingText = if (baseline.includeRecordingText != value.includeRecordingText) value.includeRecordingText else latest.includeRecordingText
            )
            store.saveSettings(merged)
            // Shortening retention prunes recordings right away; the list is reread either way.
            if (merged.retentionDays != latest.retentionDays) recordingStore.retain(merged.retentionDays)
            val refreshedRecordings = recordingStore.list()
            // Updated on io before the UI copy, so the audio worker routes with the new devices at
            // once.
            routeSettings = merged
            // Turning automatic level off closes the live level session.
            if (!merged.automaticMicrophoneLevel) synchronized(audioLock) { retireMicrophone() }
            ui {
                settings = merged
                this.recordings = refreshedRecordings
                applyTranscriptIndex(transcriptIds)
                text = DesktopText.install(merged.language)
                refreshPolicies()
                // The ringer takes the new settings at once, even while a call is ringing.
                if (enableRinger) ringer.update(call.callState == SipCallFrame.STATE_INCOMING, call.callId, merged)
            }
        }
    }

    fun activeHistoryEntry(): DesktopHistoryEntry? {
        if (!call.inCall) return null
        val accountId = call.accountId ?: connectedAccountId ?: return null
        val stored = history.firstOrNull { it.id == call.historyId }
        // A provisional entry for the call in progress when none is stored yet: FAILED until
        // connected, with duration counted from connection.
        return stored ?: DesktopHistoryEntry(
            id = call.historyId,
            accountId = accountId,
            peer = if (call.restricted) "" else call.callerNumber.orEmpty(),
            direction = if (call.incoming) DesktopCallDirection.INCOMING else DesktopCallDirection.OUTGOING,
            outcome = if (call.connectedAtMillis == null) DesktopCallOutcome.FAILED else DesktopCallOutcome.ANSWERED,
            startedAtMillis = call.historyStartedAtMillis.takeIf { it > 0 } ?: System.currentTimeMillis(),
            durationSeconds = call.connectedAtMillis?.let {
                ((System.currentTimeMillis() - it) / 1000L).coerceAtLeast(0)
            } ?: 0L
        )
    }

    fun saveCallNote(entry: DesktopHistoryEntry, note: String, saved: () -> Unit = {}) {
        // Only the current call may create its history entry; notes on other entries need an
        // existing one.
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

    fun recordingNote(recording: DesktopRecording): String =
        recording.note ?: historyForRecording(recording)?.note.orEmpty()

    fun saveRecordingNote(recording: DesktopRecording, note: String, saved: () -> Unit = {}) {
        val entry = historyForRecording(recording)
        work {
            // With a matching history entry the note goes there and the recording's own note is
            // cleared; otherwise it stays on the recording.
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
            if (latestMissed?.id == id) latestMissed = null
        }
    }
    internal fun recordingTextHeader(recording: DesktopRecording): String {
        val entry = historyForRecording(recording)
        val number = recordingPeer(recording).first
        // The history start time wins over the recording's own, and is formatted in the short
        // style of the UI language.
        val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(text.locale())
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(entry?.startedAtMillis ?: recording.startedAtMillis))
        // Contact name and number, with duplicates dropped; with neither, the generic caller word.
        val person = listOfNotNull(contactName(number), number)
            .distinct()
            .joinToString(" · ")
            .ifBlank { text.get("ca_caller") }
        // The language, marked as detected when the request was auto.
        val metadata = transcriptMetadata[recording.id]?.let {
            buildString {
                append(it.language)
                if (it.requestedLanguage == "auto") append(" · ").append(text.get("desktop_transcription_detected"))
            }
        }
        // Missing lines are dropped; duration falls back to the recording length in whole seconds.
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

    // Wraps a stored account in the shape StartCodeImport uses to detect matches and updates.
    private fun existing(account: DesktopAccount) = StartCodeImport.Existing(
        ProductAccountEntry(
            settings = account.settings,
            displayName = account.displayName(),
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
        is StartCodeImport.Update -> p.updates.joinToString("\n\n") { previewLine(it) }
    }

    fun confirmImport(p: StartCodeImport.Preview, password: String, selectedAccountId: String? = null, onSaved: () -> Unit) {
        // Refused while accounts cannot be managed; a new account that needs a password must pass
        // the credential check first.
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
                    // An explicit choice wins; otherwise the update must name exactly one account.
                    val target = selectedAccountId ?: p.updates.singleOrNull()?.before?.accountId
                        ?: error("Choose an account")
                    val account = store.loadAccounts().firstOrNull { it.id == target } ?: error("Account gone")
                    StartCodeImport.confirmedUpdate(p, target, existing(account))
                }
                else -> null
            } ?: error("Invalid import confirmation")
            val next = DesktopAccount(
                id = confirmed.settings.accountId,
                profile = confirmed.settings.serviceProfile,
                login = confirmed.login,
                server = confirmed.server,
                port = confirmed.port.toInt(),
                label = confirmed.settings.label,
                managedPassword = confirmed.settings.managedPassword,
                productSettings = confirmed.settings,
            )
            val secret = confirmed.password?.toCharArray()
            // The password is wiped even when saving throws.
            try { store.saveAccount(next, secret) } finally { secret?.fill('\u0000') }
            val loaded = store.loadAccounts()
            ui {
                accounts = loaded
                defaultAccountId = defaultAccountId ?: loaded.firstOrNull()?.id
                refreshDiscovery()
                if (autoConnect || connectionDesired) connectAfterSave = next.id
                onSaved()
            }
        }
    }

    fun historyLabel(entry: DesktopHistoryEntry) = text.get(
        when {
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

    private fun onCallEnded(ended: DesktopCore.CallSummary) {
        // Runs directly on io rather than through work(), so history saving does not set busy;
        // without any account id nothing is recorded.
        val accountId = ended.accountId ?: connectedAccountId
        if (accountId != null) {
            io.execute {
                try {
                    // Explicit reasons win, then answered. Example: an incoming unanswered call
                    // with locallyRejected and no reason becomes REJECTED, while the same call
                    // with reason "DND" becomes DO_NOT_DISTURB.
                    val outcome = when {
                        ended.reason == "BLOCKED" -> DesktopCallOutcome.BLOCKED
                        ended.reason == "DND" -> DesktopCallOutcome.DO_NOT_DISTURB
                        ended.reason == "REJECTED" -> DesktopCallOutcome.REJECTED
                        ended.answered -> DesktopCallOutcome.ANSWERED
                        ended.incoming && locallyRejected && ended.reason == null -> DesktopCallOutcome.REJECTED
                        ended.incoming -> DesktopCallOutcome.MISSED
                        else -> DesktopCallOutcome.FAILED
                    }
                    val entry = DesktopHistoryEntry(
                        id = ended.historyId,
                        accountId = accountId,
                        peer = ended.number.orEmpty(),
                        direction = if (ended.incoming) DesktopCallDirection.INCOMING else DesktopCallDirection.OUTGOING,
                        outcome = outcome,
                        startedAtMillis = ended.startedAtMillis,
                        durationSeconds = ended.durationSeconds,
                        cityRoute = ended.cityRoute,
                    )
                    store.appendHistory(entry)
                    val history = store.loadHistory()
                    // locallyRejected resets only once history is stored, so it applies to exactly
                    // the call that ended.
                    ui {
                        this.history = history
                        locallyRejected = false
                        if (outcome == DesktopCallOutcome.MISSED) {
                            latestMissed = entry
                        }
                    }
                } catch (_: Exception) {
                    ui { message = text.get("ac_save_list_failed") }
                }
            }
        }
    }

    private fun savePlanAndConnect(
        plan: List<Pair<DesktopAccount, Int>>, account: DesktopAccount, runtime: DesktopCalls, policy: DesktopSettings,
    ) {
        // Each planned account registers in its slot with the settings captured by connect.
        for ((planAccount, slot) in plan) {
            // A missing stored password throws, and work() shows the secret-storage message.
            val password = store.password(planAccount.id) ?: throw SecretStorageException()
            try {
                // The password is encoded to UTF-8 bytes for the core; the encoder's buffer and
                // the char array are both wiped.
                val bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password))
                val secret = ByteArray(bytes.remaining()).also { bytes.get(it) }
                // wipe the encoder's copy of the password
                if (bytes.hasArray()) {
                    bytes.array().fill(0)
                }
                runtime.updateAccountSettings(planAccount.id, planAccount.settings)
                runtime.setIncomingPolicy(
                    planAccount.id, policy.doNotDisturb, policy.blocking, planAccount.settings.secondCallPolicy.effective(),
                )
                // Incoming calls are always enabled when only one account exists; otherwise the
                // account's own setting decides.
                runtime.registerAccount(
                    planAccount.id, slot, planAccount.login.toByteArray(Charsets.UTF_8), secret,
                    planAccount.server, planAccount.port, 1, accounts.size == 1 || planAccount.settings.receivesCalls,
                )
            } finally {
                password.fill('\u0000')
            }
        }
        // Saved after all registrations, so the stored selection changes only when none of them
        // threw.
        val updated = store.loadSettings().copy(selectedAccountId = account.id)
        store.saveSettings(updated)
        ui { settings = updated }
    }

    private fun applyAccountUpdate(
        change: (ProductAccountSettings) -> ProductAccountSettings, accountId: String, onSaved: () -> Unit,
    ) {
        // The account is reloaded from the store so the change applies to saved data, not to UI
        // state.
        val savedAccount = store.loadAccounts().first { it.id == accountId }
        val candidate = change(savedAccount.settings)
        // Toggling incoming calls on a desired account needs a new registration, so a reconnect is
        // scheduled after save.
        val startChanged = candidate.receivesCalls != savedAccount.settings.receivesCalls &&
            savedAccount.id in desiredAccounts
        val numbersChanged = MyNumbers.apply(savedAccount.settings, candidate.myNumbers)
        val next = candidate.copy(
            internalNumbers = candidate.internalNumbers.editedFrom(savedAccount.settings.internalNumbers)
                .copy(cityNumber = numbersChanged.internalNumbers.cityNumber, confirmed = numbersChanged.internalNumbers.confirmed),
            myNumbers = numbersChanged.myNumbers,
        )
        // The change may not alter the account id, service profile or managed-password flag.
        require(
            next.accountId == savedAccount.id && next.serviceProfile == savedAccount.profile &&
                next.managedPassword == savedAccount.managedPassword,
        )
        store.saveAccount(
            savedAccount.copy(label = next.label, productSettings = next),
        )
        val accounts = store.loadAccounts()
        ui {
            this.accounts = accounts
            refreshPolicies()
            refreshDiscovery()
            if (startChanged) connectAfterSave = savedAccount.id
            onSaved()
        }
    }

    private fun withMyNumbers(values: List<DdiEntry>, settings: ProductAccountSettings): ProductAccountSettings =
        MyNumbers.apply(settings, values)

    private fun withoutMyNumber(number: String, settings: ProductAccountSettings): ProductAccountSettings =
        MyNumbers.apply(settings, settings.myNumbers.filterNot { it.number == number })

    private fun withColleagues(values: List<InternalDirectoryEntry>, settings: ProductAccountSettings): ProductAccountSettings =
        settings.copy(internalNumbers = settings.internalNumbers.copy(directory = values))

    private fun withoutColleague(number: String, settings: ProductAccountSettings): ProductAccountSettings =
        settings.copy(
            internalNumbers = settings.internalNumbers.copy(
                directory = InternalDirectory.remove(settings.internalNumbers.directory, number),
            ),
        )

    private fun onDiscoveryState(state: DesktopDiscoveryState) {
        ui { discovery = state }
    }

    private fun startRecordingSession(
        account: DesktopAccount,
        recordedCall: DesktopCore.State,
        completedRecordingId: AtomicReference<String?>,
        source: DesktopRecordingSource,
    ): DesktopRecordingSession = try {
        // Called by the core when recording starts; the session id goes into the shared reference
        // for the completion callback.
        recordingStore.start(
            account = account,
            source = source,
            currentAccount = { recordingAccounts.firstOrNull { it.id == account.id } },
            peer = recordedCall.callerNumber.takeUnless { recordedCall.restricted },
            direction = if (recordedCall.incoming) DesktopCallDirection.INCOMING else DesktopCallDirection.OUTGOING,
            historyId = recordedCall.historyId,
        ).also { session ->
            completedRecordingId.set(session.id)
            ui {
                recordingStarting = false
                recording = true
                recordingStartedAtMillis = System.currentTimeMillis()
            }
        }
    } catch (failure: Exception) {
        ui {
            recordingStarting = false
            message = text.get("pr_recording_interrupted_by_an_error")
        }
        throw failure
    }

    private fun hasTranscriptFile(recording: DesktopRecording): Boolean =
        Files.isRegularFile(DesktopTranscriptStore.path(recordingStore.root.resolve(recording.id)), LinkOption.NOFOLLOW_LINKS)

    private fun copyRecordingTo(includeText: Boolean, id: String, folder: String) {
        val current = recordings.firstOrNull { it.id == id } ?: recordingStore.list().firstOrNull { it.id == id }
            ?: error("Recording missing")
        val transcript = if (includeText && id in transcriptIds) transcriptionService.transcript(id) else null
        // Text is attached only when asked for and there is a transcript or a note.
        val attachedText = if (includeText && (transcript != null || recordingNote(current).isNotBlank())) {
            buildString {
                append(recordingTextHeader(current)).append("\n\n")
                append(transcript?.let { transcriptClipboardText(it, text) } ?: "")
            }
        } else {
            null
        }
        recordingStore.copyTo(id, Path.of(folder), attachedText)
        ui { showSuccess("desktop_copy_saved") }
    }

    private fun editCredentialsInternal(
        secret: CharArray, login: String, server: String, accountId: String, port: String, onSaved: () -> Unit,
    ) {
        try {
            val saved = store.loadAccounts().first { it.id == accountId }
            // A managed account accepts only a blank password with unchanged login and server.
            require(!saved.managedPassword || (secret.isEmpty() && login == saved.login && server == saved.server))
            // A blank password keeps the stored one.
            val retained = if (secret.isEmpty()) store.password(accountId) else null
            try {
                val cleanLogin = login.trim()
                // Both endpoints use UDP, so only server, port and login feed the candidate
                // settings.
                val endpoint = ProductEndpoint(server.trim(), port.toInt(), "UDP")
                val candidate = ProductAccountSettings.forCandidate(
                    current = saved.settings,
                    currentEndpoint = ProductEndpoint(saved.server, saved.port, "UDP"),
                    currentLogin = saved.login.toByteArray(Charsets.UTF_8),
                    newEndpoint = endpoint,
                    newLogin = cleanLogin.toByteArray(Charsets.UTF_8),
                )
                val updated = saved.copy(
                    profile = candidate.serviceProfile,
                    login = cleanLogin,
                    server = endpoint.server,
                    port = endpoint.port,
                    productSettings = candidate.copy(
                        accountId = saved.id,
                        label = saved.label,
                        receivesCalls = saved.settings.receivesCalls,
                        managedPassword = saved.managedPassword,
                    ),
                )
                store.saveAccount(updated, retained ?: secret)
                val refreshed = store.loadAccounts()
                ui {
                    accounts = refreshed
                    refreshDiscovery()
                    if (autoConnect || connectionDesired) connectAfterSave = accountId
                    onSaved()
                }
            } finally {
                retained?.fill('\u0000')
            }
        } finally {
            secret.fill('\u0000')
        }
    }

    private fun previewLine(update: AccountStartUpdate): CharSequence =
        update.before.name + "\n" + update.changes.joinToString("\n")

    // Checks and starts the downloaded update off the UI thread; true means the installer runs and
    // the application should exit.
    suspend fun prepareUpdate(): Boolean {
        // Refused while updates are off or a call, dial or check is active; verification or
        // install failures propagate to the caller.
        if (!updatesEnabled || updateBusy) return false
        return withContext(Dispatchers.IO) {
            updates.install(updates.verifyReady())
            true
        }
    }

    // Prepares "save as file": the name seeds the file chooser, and the text (header and
    // transcript, as for a copy) is attached only when asked for and present.
    suspend fun prepareRecording(id: String, includeText: Boolean): DesktopRecordingBundle =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher; the store is reread when the list does not have the id
            // yet.
            val current = recordings.firstOrNull { it.id == id } ?: recordingStore.list().firstOrNull { it.id == id }
                ?: error("Recording missing")
            val transcript = if (includeText && id in transcriptIds) transcriptionService.transcript(id) else null
            val attachedText = if (includeText && (transcript != null || recordingNote(current).isNotBlank())) {
                recordingTextHeader(current) + "\n\n" + (transcript?.let { transcriptClipboardText(it, text) } ?: "")
            } else {
                null
            }
            // The chooser name is the id without a .wav suffix.
            DesktopRecordingBundle(id, id.removeSuffix(".wav"), "wav", attachedText)
        }

    // Writes the recording to the chosen file and its text, if any, beside it as .txt.
    fun writeRecordingBundle(path: Path, bundle: DesktopRecordingBundle) = work {
        // An existing file at the path is replaced.
        recordingStore.withRecording(bundle.recordingId) { source ->
            Files.copy(source, path, StandardCopyOption.REPLACE_EXISTING)
        }
        bundle.text?.let { value ->
            val base = path.fileName.toString().removeSuffix(".${bundle.fileExtension}")
            Files.writeString(path.resolveSibling("$base.txt"), value)
        }
        ui { showSuccess("recording_saved") }
    }

    // Static helpers take the model explicitly; callers pass this so the callbacks need no extra
    // lambdas.
    companion object {
        /**
         * Called from service threads, so it reads only the volatile snapshots.
         */
        private fun isTranscriptionAllowed(model: DesktopModel, id: String): Boolean {
            val recording = model.transcriptionRecordings.firstOrNull { it.id == id }
            return recording != null && desktopTranscriptionAllowed(
                recording,
                model.transcriptionAccounts,
                model.transcriptionHistory
            )
        }

        private fun onTranscriptionSnapshot(model: DesktopModel, snapshot: DesktopTranscriptionSnapshot) {
            model.ui {
                model.transcriptionState = snapshot
                val completed = snapshot.jobs
                    .filter { it.state == DesktopTranscriptionJobState.COMPLETED }
                    .map { it.id }
                    .toSet()
                // The index refreshes only when the set of completed jobs changes, not on every
                // progress snapshot.
                if (completed != model.completedTranscriptions) {
                    model.completedTranscriptions = completed
                    model.refreshTranscripts()
                }
            }
        }

        private fun onPlayerFinished(model: DesktopModel, id: String, success: Boolean) {
            model.ui {
                // Only the recording still playing is cleared; a failure shows a notice.
                if (model.playingRecording == id) {
                    model.playingRecording = null
                    if (!success) {
                        model.message = model.text.get("pr_could_not_play_the_recording")
                    }
                }
            }
        }

        private fun onNativeEvent(model: DesktopModel, event: String) {
            // Only events that pass the diagnostic filter are recorded, on io; the outer
            // runCatching also covers an io executor that has already shut down.
            if (!safeDesktopRegistrationDiagnostic(event)) return
            runCatching {
                model.io.execute {
                    runCatching { model.diagnostics.recordRegistrationFailure(event) }
                }
            }
        }

        /**
         * Runs on the UI thread for each core snapshot and applies its effects in order:
         * transcription gating, dial state, end-of-call notices, ringer, diagnostics, errors,
         * registration recovery, number checks and automatic recording.
         */
        @Suppress("CognitiveComplexMethod", "LongMethod")
        private fun onCallState(model: DesktopModel, state: DesktopCore.State) {
            model.ui {
                val previous = model.call
                model.call = state
                // Transcription pauses during calls and waiting answers, and the service is told
                // only when that changes.
                model.transcriptionCanRun = !state.inCall && !state.waitingAnswerInProgress
                if (previous.inCall != state.inCall ||
                    previous.waitingAnswerInProgress != state.waitingAnswerInProgress
                ) {
                    model.transcriptionService.optionsChanged()
                }
                if (state.callId != previous.callId || !state.inCall) model.dtmfDigits = ""
                // An explicit result wins; a call error or failed state without a code maps to
                // 503, and otherwise 0.
                val callCode = if (state.callResult != 0) {
                    state.callResult
                } else if (state.error == "desktop_error_call" || state.callState == SipCallFrame.STATE_FAILED) {
                    503
                } else {
                    0
                }
                // A call counts as answered if it has a connect time now or had one earlier under
                // the same id.
                val answered = state.connectedAtMillis != null ||
                    state.callId == previous.callId && previous.connectedAtMillis != null
                // A call beginning stops playback and clears the dialer.
                if (state.inCall && !previous.inCall) {
                    model.stopPlayback()
                    model.number = ""
                    model.accountChoicePending = false
                    model.localEndRequested = false
                }
                // A failure is fresh when the error or either code changed since the previous
                // snapshot.
                val freshFailure = state.error != null && (
                    state.error != previous.error || state.callResult != previous.callResult ||
                        state.registrationFailureCode != previous.registrationFailureCode
                    )
                if (!state.inCall) {
                    // An ended or failed state clears the pending dial only when it is not the old
                    // call's id; entering a call clears it in every case.
                    if (state.callState in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED && state.callId != model.pendingDialPreviousCallId ||
                        freshFailure
                    ) {
                        model.dialPending = false
                    }
                } else {
                    model.dialPending = false
                }
                // Losing readiness or a fresh failure outside a call also frees call audio.
                if (!state.inCall && !state.waitingAnswerInProgress &&
                    (freshFailure || previous.ready && !state.ready)
                ) {
                    model.dialPending = false
                    model.releaseCallAudio()
                }
                // At call end: counters advance, dialing cools down, and the transfer or outcome
                // notice is set and marked call-related.
                if (previous.inCall && !state.inCall) {
                    model.number = ""
                    model.accountChoicePending = false
                    model.completedCallSequence += 1
                    model.blockDialAfterCall()
                    model.message = model.desktopTransferCompletion(state)
                        ?: ProductUserMessages.callNotice(
                            ProductUserMessages.callOutcome(
                                callCode,
                                !state.incoming,
                                answered,
                                model.localEndRequested
                            )
                        )
                    model.messageFromCall = model.message != null
                    if (!state.waitingAnswerInProgress) model.releaseCallAudio()
                }
                // A later snapshot of the same ended call may bring transfer details, which then
                // replace the notice.
                if (!state.inCall && model.messageFromCall && state.callId == previous.callId) {
                    model.desktopTransferCompletion(state)?.let {
                        model.message = it
                        model.messageFromCall = true
                    }
                }
                // A new or changed call clears the previous call's notice.
                if (model.messageFromCall && state.inCall &&
                    (!previous.inCall || state.callId != previous.callId)
                ) {
                    model.message = null
                }
                if (model.enableRinger) {
                    model.ringer.update(state.callState == SipCallFrame.STATE_INCOMING, state.callId, model.settings)
                }
                // Read on the UI thread and passed along, because io must not read Compose state.
                val diagnosticEnabled = model.settings.diagnosticLog
                model.io.execute {
                    runCatching { model.diagnostics.record(previous, state, diagnosticEnabled) }
                }
                state.accountId?.let { model.connectedAccountId = it }
                // An error is shown when it is new, or when a registration error's failure code
                // changes.
                if (state.error != null && (state.error != previous.error ||
                        state.error == "desktop_error_registration" &&
                        state.registrationFailureCode != previous.registrationFailureCode)
                ) {
                    model.recordingStarting = false
                    model.message = when (state.error) {
                        "desktop_error_registration" ->
                            if (state.registrationFailureCode == 401 ||
                                state.registrationFailureCode == 403 ||
                                state.registrationFailureCode == 407
                            ) {
                                model.text.get("desktop_auth_failed")
                            } else {
                                ProductUserMessages.registrationFailure(
                                    state.registrationFailureCode,
                                    true
                                )
                            }
                        "desktop_error_call" -> model.desktopTransferCompletion(state)
                            ?: ProductUserMessages.callNotice(
                                ProductUserMessages.callOutcome(
                                    callCode,
                                    !state.incoming,
                                    answered,
                                    model.localEndRequested
                                )
                            )
                        "desktop_error_hold" -> model.text.get("ca_could_not_hold_or_resume")
                        else -> model.text.get("desktop_error")
                    }
                    // Only call errors are marked call-related, so registration and hold errors
                    // stay after the next call starts.
                    model.messageFromCall = state.error == "desktop_error_call"
                } else if (state.error == null && state.inCall && model.messageFromCall &&
                    (state.callId != previous.callId || !previous.inCall || state.callState == SipCallFrame.STATE_ACTIVE)
                ) {
                    model.message = null
                }
                // A registration error clears once the runtime is registered again.
                if (previous.error == "desktop_error_registration" && state.error == null &&
                    state.registered
                ) {
                    model.message = null
                }
                if (!state.inCall && !state.waitingAnswerInProgress &&
                    previous.waitingAnswerInProgress
                ) {
                    model.releaseCallAudio()
                }
                model.updateRegistrationRecovery(state)
                model.acceptNumberCheck(state.numberCheck)
                // Automatic recording tries once per call and transfer pair when the call becomes
                // active.
                if (state.inCall && state.callState == SipCallFrame.STATE_ACTIVE && model.settings.automaticRecording &&
                    model.automaticRecordingCall !=
                    (state.callId to state.transferredOperationId)
                ) {
                    model.automaticRecordingCall = state.callId to state.transferredOperationId
                    if (model.recordingAllowed()) model.startRecording()
                }
                if (!state.inCall) model.automaticRecordingCall = null
            }
        }
    }
}

/**
 * Treats null as false.
 */
private fun Boolean?.orFalse(): Boolean = this == true

/** A recording prepared for "save as file": its chooser name and the text saved beside it. */
class DesktopRecordingBundle(
    val recordingId: String,
    val fileBaseName: String,
    val fileExtension: String,
    val text: String?,
)

/**
 * Decides whether a recording may be transcribed: the owning account decides when known, otherwise
 * a match against answered history.
 */
internal fun desktopTranscriptionAllowed(
    recording: DesktopRecording,
    accounts: List<DesktopAccount>,
    history: List<DesktopHistoryEntry>,
): Boolean {
    recording.accountId?.let { owner ->
        return accounts.singleOrNull { it.id == owner }?.let(DesktopRecordings::transcriptionAllowed) ?: false
    }
    /**
     * Ids starting with a digit with '-' at index 4 allow a start up to 59,999 ms late.
     */
    val inexactRecordingStart = recording.id.firstOrNull()?.isDigit() == true && recording.id.getOrNull(4) == '-'
    val startTolerance = if (inexactRecordingStart) 59_999L else 0L
    /**
     * Example: an answered entry at 100,000 ms lasting 30 s matches a recording starting between
     * 100,000 and 132,000, or from 40,001 with the tolerance.
     */
    val matches = history.filter { item ->
        item.outcome == DesktopCallOutcome.ANSWERED &&
            recording.startedAtMillis <= item.startedAtMillis + item.durationSeconds * 1_000L + 2_000L &&
            recording.startedAtMillis + startTolerance >= item.startedAtMillis &&
            (recording.direction == null || recording.direction == item.direction) &&
            (recording.peer == null || recording.peer == item.peer)
    }.map { it.accountId }.distinct()
    /**
     * A single matching account decides alone; with several, any that refuses makes the answer
     * false.
     */
    if (matches.size == 1) {
        return accounts.singleOrNull { it.id == matches.single() }?.let(DesktopRecordings::transcriptionAllowed) ?: false
    }
    if (matches.isNotEmpty() && matches.any { owner -> accounts.none { it.id == owner && DesktopRecordings.transcriptionAllowed(it) } }) {
        return false
    }
    /**
     * With no history match, transcription is allowed only when service accounts exist and all
     * allow it.
     */
    val serviceAccounts = accounts.filter {
        it.profile == ProductServiceProfile.OTOTELEFON && ProductServiceProfile.forServer(it.server) == ProductServiceProfile.OTOTELEFON
    }
    return serviceAccounts.isNotEmpty() && serviceAccounts.all(DesktopRecordings::transcriptionAllowed)
}

/**
 * A three-way merge: a field the user changed takes the new value; an unchanged one keeps the
 * latest stored value.
 */
internal fun mergeDesktopTranscriptionOptions(
    before: DesktopTranscriptionOptions,
    value: DesktopTranscriptionOptions,
    latest: DesktopTranscriptionOptions,
): DesktopTranscriptionOptions = latest.copy(
    enabled = if (before.enabled != value.enabled) value.enabled else latest.enabled,
    automatic = if (before.automatic != value.automatic) value.automatic else latest.automatic,
    onlyOnAc = if (before.onlyOnAc != value.onlyOnAc) value.onlyOnAc else latest.onlyOnAc,
    onlyWhenIdle = if (before.onlyWhenIdle != value.onlyWhenIdle) value.onlyWhenIdle else latest.onlyWhenIdle,
    language = if (before.language != value.language) value.language else latest.language,
)
