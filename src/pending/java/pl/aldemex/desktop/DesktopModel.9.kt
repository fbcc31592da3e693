package pl.aldemex.desktop

import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.product.ColleagueConfig
import pl.aldemex.sip.product.InternalDirectory
import pl.aldemex.sip.product.InternalDirectoryEntry
import pl.aldemex.sip.product.InternalNumbers
import pl.aldemex.sip.product.MyNumbers
import pl.aldemex.sip.product.ProductAccountSettings

class DesktopModel : AutoCloseable {
    private var discoveryService: DiscoveryPlatform? = null
    private var recordingStarting = false
    @Volatile
    private var recordingAccounts: List<DesktopAccount> = emptyList()
    private var handledNumberCheck: DesktopNumberCheckState? = null
    private var core: DesktopCalls? = null

    fun updateAccount(accountId: String, onSaved: () -> Unit = {}, change: (ProductAccountSettings) -> ProductAccountSettings): Boolean {
        // Editing is refused during a call or a running number check, because the code below
        // pushes new settings to the running core and may start a fresh number check.
        if (busy || call.inCall || call.numberCheck?.inProgress == true) {
            message = text.get("pr_wait_for_the_current_account_operation")
            return false
        }
        work {
            // The account is reloaded from the store rather than taken from the in-memory list, so
            // the change applies to the latest saved settings.
            val account = store.loadAccounts().firstOrNull { it.id == accountId } ?: error(text.get("ge_missing_account"))
            store.saveAccount(account.copy(settings = change(account.settings)))
            accounts = store.loadAccounts()
            // The settings passed here are the ones read before the change, not the ones just
            // saved.
            core?.updateAccountSettings(account.id, account.settings)
            if (connectedAccountId == account.id) core?.setIncomingPolicy(account.id, settings.doNotDisturb, settings.blocking, account.settings.secondCallPolicy.effective())
            refreshDiscovery()
            ui {
                // The check is skipped if one started while the save was running; the checking
                // message is shown either way.
                if (call.numberCheck?.inProgress != true) core?.checkNumbers(accounts.map { DesktopCore.AccountCredentials(it.id, it.server, it.login, it.password, it.settings) })
                message = text.get("desktop_number_checking")
                onSaved()
            }
        }
        return true
    }

    /**
     * A false result means the call was refused: the model is busy, a call or number check is
     * running, the account is missing, or MyNumbers.put returned null.
     */
    fun putNumber(accountId: String, original: String?, name: String, raw: String, main: Boolean, onSaved: () -> Unit = {}): Boolean = !busy && !call.inCall && call.numberCheck?.inProgress != true && accounts.firstOrNull { it.id == accountId }?.let { account ->
        MyNumbers.put(account.settings.myNumbers, original, name, raw, main)
    }?.let { updated -> updateAccount(accountId, onSaved) { it.copy(myNumbers = updated, internalNumbers = it.internalNumbers.copy(confirmed = false, cityNumber = updated.firstOrNull { e -> e.main }?.number ?: updated.firstOrNull()?.number, visibility = updated.associate { e -> e.number to e.visibility })) } } == true

    fun deleteNumber(accountId: String, number: String, onSaved: () -> Unit = {}): Boolean = updateAccount(accountId, onSaved) { account ->
        val updated = MyNumbers.delete(account.myNumbers, number)
        // Deleting follows the same rule as putNumber, so removing the main number moves the city
        // number to the first number that remains.
        account.copy(myNumbers = updated, internalNumbers = account.internalNumbers.copy(confirmed = false, cityNumber = updated.firstOrNull { it.main }?.number ?: updated.firstOrNull()?.number, visibility = updated.associate { it.number to it.visibility }))
    }

    fun putColleague(accountId: String, original: String?, name: String, number: String, onSaved: () -> Unit = {}): Boolean = !busy && !call.inCall && call.numberCheck?.inProgress != true && accounts.firstOrNull { it.id == accountId }?.let { account ->
        InternalDirectory.put(account.settings.internalNumbers.directory, original, InternalDirectoryEntry(name.trim(), number))
    }?.let { updated -> updateAccount(accountId, onSaved) { it.copy(internalNumbers = it.internalNumbers.copy(directory = updated)) } } == true

    fun deleteColleague(accountId: String, number: String, onSaved: () -> Unit = {}): Boolean = updateAccount(accountId, onSaved) {
        it.copy(internalNumbers = it.internalNumbers.copy(directory = InternalDirectory.delete(it.internalNumbers.directory, number)))
    }

    fun checkNumber(accountId: String, number: String, extension: Boolean = false) {
        val account = accounts.firstOrNull { it.id == accountId } ?: return
        // An internal-number check needs internal numbers turned on and a valid extension, even
        // when a city number is being checked.
        if (!account.settings.internalNumbers.enabled || !InternalNumbers.validExtension(account.settings.internalNumbers.extension)) {
            message = text.get("ac_number_check_prerequisite")
            return
        }
        if (!call.ready || call.inCall || call.numberCheck?.inProgress == true) {
            message = text.get("pr_not_registered")
            return
        }
        core?.checkNumber(accountId, number, if (extension) DesktopNumberCheckKind.EXTENSION else DesktopNumberCheckKind.CITY)
    }

    fun browseColleagues(accountId: String) { discoveryService?.browse(accountId) }

    fun stopBrowse() { discoveryService?.stopBrowse() }

    private fun refreshDiscovery() {
        recordingAccounts = accounts
        refreshTranscriptionPolicy()
        if (!enableDiscovery) return
        // The platform is created on the first refresh only, and the callback handles discovery
        // updates on the UI thread.
        val platform = discoveryService ?: DesktopPlatforms.current.discovery { state ->
            ui {
                discoveryState = state
                branding = branding.copy(colleaguesAvailable = state.status != "UNAVAILABLE")
                accounts = accounts.map { account ->
                    if (account.id != state.accountId) return@map account
                    var merged = account.settings.internalNumbers.directory
                    // Discovered colleagues are added with an empty name and only when their
                    // extension is valid and not already listed, so entries the user named or
                    // added keep their names.
                    state.discovered.forEach { colleague -> if (InternalNumbers.validExtension(colleague.number) && merged.none { it.number == colleague.number }) merged = InternalDirectory.add(merged, InternalDirectoryEntry("", colleague.number)) }
                    account.copy(settings = account.settings.copy(internalNumbers = account.settings.internalNumbers.copy(directory = merged)))
                }
                store.saveAccounts(accounts)
                // The discovery platform is reused on this call, so the merged directory is pushed
                // back to it without creating a second listener.
                refreshDiscovery()
            }
        }.also { discoveryService = it }
        platform.update(accounts.map { ColleagueConfig(it.server, it.login, it.profile, it.settings.internalNumbers.enabled, it.settings.internalNumbers.extensionConfirmed, it.settings.internalNumbers.visibleToColleagues, it.settings.internalNumbers.extension, it.settings.presentedName, it.id) })
    }

    private fun refreshPolicies() {
        recordingAccounts = accounts
        refreshTranscriptionPolicy()
        accounts.forEach {
            core?.updateAccountSettings(it.id, it.settings)
            core?.setIncomingPolicy(it.id, settings.doNotDisturb, settings.blocking, it.settings.secondCallPolicy.effective())
        }
    }

    fun blockNumber(raw: String): Boolean {
        // A null result from add means the number was not accepted, and the settings are left as
        // they were.
        val policy = settings.blocking.add(raw) ?: return false
        saveSettings(settings.copy(blocking = policy))
        return true
    }

    fun unblockNumber(raw: String) { saveSettings(settings.copy(blocking = settings.blocking.remove(raw))) }

    // Stores a confirmed number check on its account, handling each result only once.
    private fun acceptNumberCheck(result: DesktopNumberCheckState?) {
        // A null or CHECKING state clears the last handled result, so a later check that reaches
        // the same confirmed state is accepted again.
        if (result == null || result.result == "CHECKING") {
            handledNumberCheck = null
            return
        }
        // Failed, still-running or already handled results are ignored; the previous result is
        // kept in handledNumberCheck so a repeated identical state does not save the account
        // twice.
        if (result.result != "CONFIRMED" || result.inProgress || result == handledNumberCheck) return
        handledNumberCheck = result
        work {
            val account = store.loadAccounts().firstOrNull { it.id == result.accountId } ?: return@work
            val confirmed = if (result.kind == DesktopNumberCheckKind.EXTENSION) {
                // The extension may have changed while the check ran; a result for a number the
                // account no longer uses is dropped instead of confirming the new one.
                if (account.settings.internalNumbers.extension != result.number) return@work
                account.settings.copy(internalNumbers = account.settings.internalNumbers.copy(extensionConfirmed = true))
            } else {
                if (account.settings.myNumbers.none { it.number == result.number }) return@work
                val numbers = account.settings.myNumbers.map { if (it.number == result.number) it.copy(confirmed = true) else it }
                // The internal-numbers flag only turns on here and is never cleared, so an earlier
                // confirmation stays in place when a different number is confirmed.
                account.settings.copy(myNumbers = numbers, internalNumbers = account.settings.internalNumbers.copy(confirmed = account.settings.internalNumbers.confirmed || account.settings.internalNumbers.cityNumber == result.number))
            }
            store.saveAccount(account.copy(settings = confirmed))
            val updatedAccounts = store.loadAccounts()
            ui {
                accounts = updatedAccounts
                refreshPolicies()
                refreshDiscovery()
            }
        }
    }

    fun transfer(target: String, consultation: Boolean) {
        if (ProductDialNumberPolicy.normalize(target) == null) { message = text.get("ca_invalid_consultation_number"); return }
        if (consultation) core?.consultStart(target) else core?.transferBlind(target)
    }

    fun consultAction(action: Int) { core?.consultAction(action) }

    fun answerWaiting() {
        val snapshot = call.waitingCall ?: return
        if (busy) return
        // The audio setup is given a check on whether the same waiting call is still present, so a
        // call that went away in the meantime is not answered.
        work { withCallAudio({ call.waitingCall == snapshot }) { core?.answerWaiting() } }
    }

    fun rejectWaiting() { core?.rejectWaiting() }

    fun currentCallAccount(): DesktopAccount? {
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
        // Recording starts only in call state 6, when no recording is running or starting and the
        // account allows it; recordingStarting blocks a second start until the completion callback
        // clears it.
        if (call.callState != 6 || recording || recordingStarting || !recordingAllowed()) return
        recordingStarting = true
        // The call is captured now so the recording is tied to the call it started in, even if
        // call changes later.
        val calledDuringCall = call
        var completedRecordingId: String? = null
        core?.startRecording(
            {
                DesktopRecordings.start(
                    account = account,
                    call = calledDuringCall,
                    source = it,
                    capture = requireNotNull(capture) { text.get("desktop_recording_unavailable") },
                ) { progress = it }.also { session -> completedRecordingId = session.recordingId }
            },
        ) {
            ui {
                // The saved message is shown only if a recording had actually started; the flags
                // are reset in every case so a failed start can be tried again.
                if (recording) showSuccess("desktop_recording_saved")
                recording = false
                recordingStartedAtMillis = null
                recordingStarting = false
                refreshRecordings(completedRecordingId)
            }
        }
    }

    fun stopRecording() { core?.stopRecording() }
}
