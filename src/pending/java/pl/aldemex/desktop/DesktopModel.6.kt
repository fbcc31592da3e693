package pl.aldemex.desktop

import javax.swing.Timer
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.product.ProductDialAccountDecision
import pl.aldemex.sip.product.ProductDialSource
import pl.aldemex.sip.product.ProductOutgoingSelection
import pl.aldemex.sip.product.ProductRegistrationRetryPolicy
import pl.aldemex.sip.recording.ServiceCode
import pl.aldemex.sip.recording.ServiceCodeResult

internal class DesktopModel(private val wavMode: Boolean, private val audio: AudioPlatform) : AutoCloseable {
    private var messageFromCall = false
    private val registrationRetry = ProductRegistrationRetryPolicy()
    private var recoveryTimer: javax.swing.Timer? = null
    @Volatile
    private var closed = false

    private var connectionDesired = false
    private val desiredAccounts = linkedSetOf<String>()
    private val accountRetry = mutableMapOf<String, ProductRegistrationRetryPolicy>()
    private val accountRecoveryTimers = mutableMapOf<String, javax.swing.Timer>()
    private val registeredAccounts = mutableSetOf<String>()

    private var core: DesktopCalls? = null
    private var dialSource = ProductDialSource.DIALER

    private fun updateRegistrationRecovery(state: DesktopCore.State) {
        updateAccountRecovery(state)
        if (state.registered) {
            registeredInRuntime = true
            registrationRetry.reset()
            recoveryTimer?.stop()
            recoveryTimer = null
            if (reconnecting && state.error == null) setMessage(null)
            reconnecting = false
            return
        }
        if (!connectionDesired || closed) return
        // Recovery only runs while the runtime is in state 0 or 4, and only one timer is ever
        // pending. A second failure report while a timer is scheduled does nothing.
        if (state.runtime !in setOf(0, 4) || recoveryTimer != null) return
        val failure = state.registrationFailureCode ?: return
        if (!ProductRegistrationRetryPolicy.shouldRetry(failure)) return
        val delay = registrationRetry.nextDelayMillis(failure, registeredInRuntime).toInt()
        // Authorization failures, including a 407 proxy challenge, keep their own error text
        // instead of being replaced by the reconnecting banner.
        reconnecting = !registrationRetry.showAuthorizationError(failure) && failure != 407
        if (reconnecting) setMessage(text.get("pr_reconnecting_241"))
        // Swing timers fire on the event dispatch thread, so the timer body reads and writes model
        // state on the same thread as the UI. The delay is floored at 1 ms because a zero or
        // negative value from the policy would fire at once.
        recoveryTimer = Timer(delay.coerceAtLeast(1)) {
            if (!closed && connectionDesired && call.runtime in setOf(0, 4)) {
                // Reconnecting replaces the account, so it waits for any active, waiting or
                // checking call. The timer keeps re-arming every second until the line is idle.
                if (!busy && !call.inCall && call.waitingCall == null && call.numberCheck?.inProgress != true) {
                    recoveryTimer?.stop()
                    recoveryTimer = null
                    // If the connected account was removed in the meantime, the timer is cleared
                    // and nothing reconnects.
                    accounts.firstOrNull { account -> account.id == connectedAccountId }?.let { account ->
                        connect(account, remove = true)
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
        for ((id, state) in summary.accounts) {
            if (state.ready) {
                if (state.state == 3) registeredAccounts += id
                // A ready account drops its backoff state entirely, so the next failure starts
                // from a fresh policy.
                accountRetry.remove(id)?.reset()
                accountRecoveryTimers.remove(id)?.stop()
                continue
            }
            // Per-account retry applies only while the runtime is in state 2, the account has
            // failed with state 4, the user still wants it, and no timer is already pending for
            // it.
            if (summary.runtime != 2 ||
                state.state != 4 ||
                id !in desiredAccounts ||
                id in accountRecoveryTimers ||
                !ProductRegistrationRetryPolicy.shouldRetry(state.code)
            ) continue
            val retry = accountRetry.getOrPut(id) { ProductRegistrationRetryPolicy() }
            // The delay depends on whether this account has ever been registered with state 3.
            // `registeredAccounts` is never cleared, so once an account registers, later failures
            // keep that history.
            val delay = retry.nextDelayMillis(state.code, id in registeredAccounts).toInt()
            val timer = Timer(delay.coerceAtLeast(1), null)
            timer.isRepeats = false
            timer.addActionListener {
                if (!closed && id in desiredAccounts && call.runtime == 2) {
                    val current = call.accounts[id]
                    if (current?.state == 4) {
                        // Retries are held back while accounts can't be managed and are re-checked
                        // every second. The timer stays in the map, so no duplicate timer is
                        // created meanwhile.
                        if (!canManageAccounts) {
                            timer.initialDelay = 1000
                            timer.restart()
                            return@addActionListener
                        }
                        // The entry is removed before connecting so the next failure reported for
                        // this account can schedule a new timer.
                        accountRecoveryTimers.remove(id)
                        accounts.firstOrNull { account -> account.id == id }?.let { account ->
                            connect(account, remove = true, isAccountRecovery = true)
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

    /**
     * An explicit pick wins. Otherwise the preview follows the same resolution as `dial`, and a
     * null result means the user will be asked.
     */
    fun getOutgoingPreviewAccountId(): String? =
        outgoingAccountId ?: when (val d = ProductOutgoingSelection.resolve(
            settings.callAccountChoice,
            dialSource,
            callbackAccountId,
            accounts.map { it.id },
            defaultAccountId
        )) {
            is ProductDialAccountDecision.Use -> d.accountId ?: accounts.firstOrNull()?.id
            is ProductDialAccountDecision.Ask -> null
        }

    fun selectOutgoingAccount(id: String) {
        // Unknown ids clear the selection instead of keeping a stale account.
        outgoingAccountId = id.takeIf { requested -> accounts.any { it.id == requested } }
    }

    private var registeredInRuntime = false
    private var pendingDialPreviousCallId = 0L
    private var locallyRejected = false


    private var callbackAccountId: String? = null


    fun editNumber(value: String) {
        // Input is capped at 128 characters. Any edit drops the history callback context, so the
        // account choice falls back to dialer rules.
        number = value.take(128)
        callbackAccountId = null
        dialSource = ProductDialSource.DIALER
    }

    fun prepareCallback(entry: DesktopHistoryEntry) {
        number = entry.peer
        callbackAccountId = entry.accountId
        dialSource = ProductDialSource.HISTORY
        outgoingAccountId = null
    }

    fun dial() {
        if (requireAccount() || !canDial) return
        if (ServiceCode.isServiceEntry(number)) {
            val code = ServiceCode.fromDialer(number)
            number = ""
            applyServiceCode(code)
            return
        }
        if (!call.ready || call.inCall || call.numberCheck?.inProgress == true || busy) return
        // A still-valid explicit account dials directly. `also { return }` ends `dial` only when
        // `dialAs` ran.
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
        if (normalized == null) {
            setMessage(text.get("pr_invalid_number"))
            messageFromCall = true
            return
        }
        if (!canDial || !call.ready || accounts.none { it.id == id }) return
        accountChoicePending = false
        locallyRejected = false
        connectedAccountId = id
        // The previous call id is recorded so the new call can be told apart from the one it
        // replaces.
        pendingDialPreviousCallId = call.callId
        dialPending = true
        // Clears the pending dial again when the dial never reached the core.
        work {
            var submitted = false
            try {
                withCallAudio({ call.ready && !call.inCall }) {
                    core?.dial(id, normalized)
                    submitted = true
                }
            } finally {
                // `submitted` stays false if the audio precondition fails or the core throws. The
                // pending flag and audio are then released on the UI thread, while exceptions
                // still propagate.
                if (!submitted) ui { dialPending = false; releaseCallAudio() }
            }
        }
        // The one-shot selection and callback context are cleared as soon as the dial is queued,
        // without waiting for it to succeed.
        outgoingAccountId = null
        callbackAccountId = null
        dialSource = ProductDialSource.DIALER
    }

    fun applyServiceCode(code: String) {
        number = ""; setMessage(ServiceCodeResult.UNAVAILABLE.message)
        messageFromCall = true
    }

    fun hold(held: Boolean) { core?.setHeld(held) }








    fun refreshAudioDevices() = work {
        val devices = audio.devices()
        // In WAV mode the microphone volume is not read. Any failure reading it leaves the volume
        // null instead of failing the refresh.
        val volume = if (wavMode) null else runCatching {
            devices?.let { devs ->
                devs.first?.let { audio.resolveInput(it, settings.inputDevice) }?.let(audio::microphoneVolume)
            }
        }.getOrNull()
        ui {
            inputs = devices?.first.orEmpty()
            outputs = devices?.second.orEmpty()
            // A null device list marks audio as unavailable and leaves both device lists empty.
            audioUnavailable = devices == null
            audioDevicesRead = devices != null
            microphoneVolumePercent = volume
        }
    }

}
