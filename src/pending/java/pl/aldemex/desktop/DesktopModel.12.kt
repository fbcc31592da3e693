package pl.aldemex.desktop

import javax.swing.Timer
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.ProductRegistrationRetryPolicy
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductSkin

class DesktopModel private constructor(
    private val store: DesktopStore,
    private val autoConnect: Boolean,
    private val enableRinger: Boolean,
    private val recordingStore: DesktopRecordings,
    private val support: DesktopSupport
) : AutoCloseable {
    private var connectAfterSave: String? = null
    private var connectionDesired = false
    private val desiredAccounts = linkedSetOf<String>()
    private val nativeSlots = linkedMapOf<String, Int>()
    private val accountRetry = mutableMapOf<String, ProductRegistrationRetryPolicy>()
    private val accountRecoveryTimers = mutableMapOf<String, Timer>()
    private val registeredAccounts = mutableSetOf<String>()
    private val diagnostics = DesktopDiagnostics(store)
    private val ringer: RingerPlatform = DesktopCallRinger(enableJava = enableRinger)
    private val audioLock = Any()

    @Volatile private var routeSettings: DesktopSettings? = null
    private var core: DesktopCalls? = null

    fun reportDraft(description: String): DesktopSupportDraft {
        // Collects every name, number, company and note the user knows, and hands them to the
        // support draft with the report.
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
                connected = call.registered,
                active = call.inCall,
                audioDevicesAvailable = audioDevicesRead,
                accountCount = accounts.size,
                settings = settings,
                accounts = call.accounts,
                storage = diagnostics.exportText(),
                startupEnabled = runCatching { DesktopPlatforms.current.startup.enabled() }.getOrDefault(false)
            ),
            knownContacts
        )
    }

    fun openReport(draft: DesktopSupportDraft) = work { support.openDraft(draft) }

    fun prepareDialLink(raw: String): Boolean {
        val route = DesktopDialLink.parse(raw, accounts) ?: run {
            showError("desktop_link_unsupported")
            return false
        }
        // A dial link never replaces an ongoing call; the number is left untouched and false is
        // returned.
        if (call.inCall) {
            showError("pr_end_the_current_call_first")
            return false
        }
        editNumber(route.number)
        // A link naming an account selects it for the outgoing call; without one the current
        // selection stays.
        route.accountId?.let(::selectOutgoingAccount)
        dismissMessage()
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
        // Account edits are refused while another account operation is running, and the user is
        // told to wait.
        if (!canManageAccounts) {
            message = text["pr_wait_for_the_current_account_operation"]
            return
        }
        // Validation runs in order and stops at the first error: credentials, then server and
        // port, then label.
        val error = ProductAccountManagement.credentialsError(login, password, false, true)
            ?: ProductAccountManagement.endpointError(server, port)
            ?: ProductAccountManagement.labelError(label)
        if (error != null) {
            message = error
            return
        }
        // The password is copied to a char array so it can be zeroed in the finally block once the
        // store has it, whether or not saving succeeded.
        val secret = password.toCharArray()
        work {
            try {
                val account = DesktopAccount(
                    profile = profile,
                    username = login.trim(),
                    domain = server.trim(),
                    port = port.toInt(),
                    label = label.trim()
                )
                store.saveAccount(account, secret)
                val refreshed = store.loadAccounts()
                ui {
                    accounts = refreshed
                    // An existing default is kept; only a missing default falls back to the first
                    // refreshed account, and stays null when no accounts remain.
                    defaultAccountId = defaultAccountId ?: refreshed.firstOrNull()?.id
                    refreshDiscovery()
                    // The connection is deferred to connectAfterSave rather than started here; it
                    // is set only when auto-connect is on or a connection is already wanted.
                    if (autoConnect || connectionDesired) connectAfterSave = account.id
                    onSaved()
                }
            } finally {
                // Runs even when building or saving the account throws, so the copy never outlives
                // the work block.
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
        // unchanged.
        val error = ProductAccountManagement.credentialsError(login, password, true, true)
            ?: ProductAccountManagement.endpointError(server, port)
        if (error != null) {
            message = error
            return
        }
        val secret = password.toCharArray()
        work {
            try {
                // The saved account supplies id, profile and label; an id that no longer exists
                // throws instead of creating a new account.
                val saved = store.loadAccounts().firstOrNull { it.id == accountId } ?: throw IllegalStateException()
                val account = DesktopAccount(
                    saved.id,
                    saved.profile,
                    login.trim(),
                    server.trim(),
                    port.toInt(),
                    saved.label
                )
                store.saveAccount(account, secret)
                val refreshed = store.loadAccounts()
                ui {
                    accounts = refreshed
                    defaultAccountId = defaultAccountId ?: refreshed.firstOrNull()?.id
                    refreshDiscovery()
                    onSaved()
                }
            } finally {
                secret.fill('\u0000')
            }
        }
    }

    fun delete(account: DesktopAccount) {
        if (!canManageAccounts) return
        // Only an account the call layer currently knows is removed from core, so a
        // never-connected account skips that call.
        if (call.accounts.containsKey(account.id)) core?.removeAccount(account.id)
        desiredAccounts.remove(account.id)
        nativeSlots.remove(account.id)
        // The recovery timer is stopped as well as dropped, so it cannot fire a retry for the
        // deleted account.
        accountRecoveryTimers.remove(account.id)?.stop()
        accountRetry.remove(account.id)
        registeredAccounts.remove(account.id)
        // The connection stays wanted only while some other account is still desired; deleting the
        // last one clears it.
        connectionDesired = desiredAccounts.isNotEmpty()
        work {
            store.deleteAccount(account.id)
            val refreshedAccounts = store.loadAccounts()
            // Default account and settings are reloaded from the store, because deleting an
            // account can change them there.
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
        val baseline = settings
        work {
            // Fields are merged against the settings as they were when this save began: a field
            // the caller left equal to that baseline keeps the stored value, so a concurrent save
            // of other fields is not overwritten.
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
                        // A theme change with no explicit skin change picks the skin matching the
                        // new theme, so switching to dark never leaves the light skin in place.
                        if (value.darkTheme) ProductSkin.NOC else ProductSkin.POMARANCZ
                    } else {
                        // Neither skin nor theme changed here, so the stored skin wins even if it
                        // differs from the baseline.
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
            // Recordings are pruned only when the retention period actually changed in this merge,
            // not on every settings save.
            if (merged.retentionDays != latest.retentionDays) recordingStore.retain(merged.retentionDays)
            val refreshedRecordings = recordingStore.list()
            // Published before the UI update because code reading the volatile routeSettings off
            // the UI thread needs the merged values, not the older UI copy.
            routeSettings = merged
            // With automatic microphone level turned off, the current microphone is retired under
            // the audio lock so it is not swapped while audio code holds it.
            if (!merged.automaticMicrophoneLevel) synchronized(audioLock) { retireMicrophone() }
            ui {
                settings = merged
                this.recordings = refreshedRecordings
                applyTranscriptIndex(transcriptIds)
                text = DesktopText.install(merged.language)
                refreshPolicies()
                if (enableRinger) ringer.update(call.callState == 1, call.callId, merged)
            }
        }
    }

    fun activeHistoryEntry(): DesktopHistoryEntry? {
        if (!call.inCall) return null
        val accountId = call.accountId ?: connectedAccountId ?: return null
        val stored = history.firstOrNull { it.id == call.historyId }
        // With no stored entry, one is built from the live call: a restricted caller gets an empty
        // peer, and a call not yet connected counts as failed.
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

}
