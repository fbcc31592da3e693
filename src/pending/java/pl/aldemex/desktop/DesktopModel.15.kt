package pl.aldemex.desktop

import androidx.compose.runtime.internal.StabilityInferred
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import pl.aldemex.sip.product.AccountStartUpdate
import pl.aldemex.sip.product.DdiEntry
import pl.aldemex.sip.product.InternalColleague
import pl.aldemex.sip.product.InternalDirectory
import pl.aldemex.sip.product.MyNumbers
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductEndpoint

@StabilityInferred(parameters = 0)
class DesktopModel(
    private val store: DesktopStore = DesktopStore(),
    private val recordingStore: DesktopRecordings = DesktopRecordings(),
    private val autoConnect: Boolean = false,
) : AutoCloseable {
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "phone-desktop-io").apply { isDaemon = true } }
    private var connectionDesired = false
    private val desiredAccounts = linkedSetOf<String>()
    private var connectAfterSave: String? = null
    private var locallyRejected = false
    private var recordingStarting = false
    @Volatile private var recordingAccounts: List<DesktopAccount> = emptyList()

    private fun onCallEnded(ended: DesktopCore.CallSummary) {
        // Falls back to the connected account; with neither, nothing is recorded.
        val accountId = ended.accountId ?: connectedAccountId
        if (accountId != null) {
            io.execute {
                try {
                    // Order matters: the core's reason is checked before answered, so a blocked or
                    // DND call is never logged as answered.
                    val outcome = when {
                        ended.reason == "BLOCKED" -> DesktopCallOutcome.BLOCKED
                        ended.reason == "DND" -> DesktopCallOutcome.DO_NOT_DISTURB
                        ended.reason == "REJECTED" -> DesktopCallOutcome.REJECTED
                        ended.answered -> DesktopCallOutcome.ANSWERED
                        // A local reject only counts when the core gave no reason; an explicit
                        // reason from the core wins over the local flag.
                        ended.incoming && locallyRejected && ended.reason == null -> DesktopCallOutcome.REJECTED
                        ended.incoming -> DesktopCallOutcome.MISSED
                        else -> DesktopCallOutcome.FAILED
                    }
                    val entry = DesktopHistoryEntry(
                        id = ended.historyId,
                        accountId = accountId,
                        number = ended.number.orEmpty(),
                        direction = if (ended.incoming) DesktopCallDirection.INCOMING else DesktopCallDirection.OUTGOING,
                        outcome = outcome,
                        timestampMillis = ended.startedAtMillis,
                        durationSeconds = ended.durationSeconds,
                        cityRoute = ended.cityRoute,
                    )
                    store.appendHistory(entry)
                    val history = store.loadHistory()
                    ui {
                        this.history = history
                        // The local reject flag is cleared only after a successful history save,
                        // on the UI side, so it applies to exactly one ended call.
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
        for ((planAccount, slot) in plan) {
            // A missing stored password aborts the whole plan before later accounts are
            // registered, and the default account is then never saved.
            val password = store.password(planAccount.id) ?: throw SecretStorageException()
            try {
                // Encoding through a CharBuffer keeps the password out of any String, so the
                // caller's char array stays the only copy that needs wiping.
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
                runtime.registerAccount(
                    planAccount.id, slot, planAccount.login.toByteArray(Charsets.UTF_8), secret,
                    planAccount.server, planAccount.port, 1, accounts.size == 1 || planAccount.settings.receivesCalls,
                )
            } finally {
                // Runs even when registration throws, so the char array from the store is zeroed
                // on every path; the plan loop stops at the first failure.
                password.fill('\u0000')
            }
        }
        // Only the triggering account becomes the default, after every plan account is registered.
        val desktop = store.loadSettings().copy(defaultAccountId = account.id)
        store.saveSettings(desktop)
        ui { settings = desktop }
    }

    private fun applyAccountUpdate(
        change: (ProductAccountSettings) -> ProductAccountSettings, accountId: String, onSaved: () -> Unit,
    ) {
        // Throws NoSuchElementException when the account was removed meanwhile.
        val savedAccount = store.loadAccounts().first { it.id == accountId }
        val candidate = change(savedAccount.settings)
        // A restart is only queued when call reception flipped for an account the user currently
        // wants connected.
        val startChanged = candidate.receivesCalls != savedAccount.settings.receivesCalls &&
            savedAccount.id in desiredAccounts
        // The numbers pass runs against the saved settings, so its cityNumber and confirmed flag
        // replace the candidate's.
        val numbersChanged = MyNumbers.apply(savedAccount.settings, candidate.myNumbers)
        val next = candidate.copy(
            internalNumbers = candidate.internalNumbers.editedFrom(savedAccount.settings.internalNumbers)
                .copy(cityNumber = numbersChanged.internalNumbers.cityNumber, confirmed = numbersChanged.internalNumbers.confirmed),
            myNumbers = numbersChanged.myNumbers,
        )
        // The edit may not move settings to another account, profile or password mode; a mismatch
        // throws before anything is saved.
        require(
            next.accountId == savedAccount.id && next.serviceProfile == savedAccount.profile &&
                next.managedPassword == savedAccount.managedPassword,
        )
        store.saveAccount(
            savedAccount.copy(label = next.label, settings = next),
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

    private fun withColleagues(values: List<InternalColleague>, settings: ProductAccountSettings): ProductAccountSettings =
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
        completedRecordingId: Ref.ObjectRef<String?>,
        source: DesktopRecordingSource,
    ): DesktopRecordingSession = try {
        recordingStore.start(
            account = account,
            source = source,
            accountProvider = { recordingAccounts.firstOrNull { it.id == account.id } },
            callerNumber = recordedCall.callerNumber.takeUnless { recordedCall.restricted },
            direction = if (recordedCall.incoming) DesktopCallDirection.INCOMING else DesktopCallDirection.OUTGOING,
            sourceCallId = recordedCall.historyId,
        ).also { session ->
            completedRecordingId.element = session.id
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
        // Checks the in-memory list first, then the store, so a recording not yet listed can still
        // be copied.
        val current = recordings.firstOrNull { it.id == id } ?: recordingStore.list().firstOrNull { it.id == id }
            ?: error("Recording missing")
        val transcript = if (includeText && id in transcriptIds) transcriptionService.transcript(id) else null
        // Text is attached only when a transcript or a non-blank note exists; otherwise the copy
        // carries audio alone.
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
            // Accounts with a managed password accept no new password and no login or server
            // change; only the port and other settings may change.
            require(!saved.managedPassword || (secret.isEmpty() && login == saved.login && server == saved.server))
            // A blank password keeps the stored one.
            val retained = if (secret.isEmpty()) store.password(accountId) else null
            try {
                val cleanLogin = login.trim()
                // A non-numeric port throws NumberFormatException here, before anything is saved.
                val endpoint = ProductEndpoint(server.trim(), port.toInt(), "UDP")
                val candidate = ProductAccountSettings.forCandidate(
                    current = saved.settings,
                    currentEndpoint = ProductEndpoint(saved.server, saved.port, "UDP"),
                    currentLogin = saved.login.toByteArray(Charsets.UTF_8),
                    newEndpoint = endpoint,
                    newLogin = cleanLogin.toByteArray(Charsets.UTF_8),
                )
                // Label, call reception and password mode come from the saved account, so a
                // credentials edit never changes them.
                val updated = saved.copy(
                    profile = candidate.serviceProfile,
                    login = cleanLogin,
                    server = endpoint.server,
                    port = endpoint.port,
                    settings = candidate.copy(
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
                    // Reconnects after saving only when auto connect is on or the user had asked
                    // to be connected.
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

}
