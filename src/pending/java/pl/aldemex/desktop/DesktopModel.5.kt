package pl.aldemex.desktop

import javax.swing.Timer
import pl.aldemex.sip.product.ProductRegistrationRetryPolicy
import pl.aldemex.sip.product.ProductUserMessages
import pl.aldemex.sip.transfer.TransferPhase

// This file holds one section of the DesktopModel class. It covers creating and
// reusing the calls core, working out the transfer target's display name, checking
// account states and failure messages, and connecting or disconnecting accounts.
// Members declared in other sections that this code uses:
//   var settings: DesktopSettings (private set)
//   val text: DesktopText
//   val accounts: List<DesktopAccount>
//   val contacts: List<DesktopContact>
//   val call: DesktopCore.State
//   var connectedAccountId: String? (private set)
//   val busy: Boolean
//   var reconnecting: Boolean (private set)
//   fun work(action: () -> Unit)
//   fun ui(action: () -> Unit)
class DesktopModel private constructor(
    private val store: DesktopStore,
    private val coreFactory: ((((DesktopCore.State) -> Unit, (DesktopCore.CallSummary) -> Unit) -> DesktopCalls)?),
    private val wavMode: Boolean,
) : AutoCloseable {
    private val registrationRetry = ProductRegistrationRetryPolicy()
    private var recoveryTimer: Timer? = null
    private var connectionDesired = false
    private val desiredAccounts = linkedSetOf<String>()
    private val nativeSlots = linkedMapOf<String, Int>()
    private val accountRetry = mutableMapOf<String, ProductRegistrationRetryPolicy>()
    private val accountRecoveryTimers = mutableMapOf<String, Timer>()
    private val registeredAccounts = mutableSetOf<String>()
    private var registeredInRuntime = false
    private val audioLock = Any()
    private var liveEcho: EchoSession? = null
    private var core: DesktopCalls? = null

    @Volatile
    private var closed = false

    private fun createNativeCore(
        state: (DesktopCore.State) -> Unit,
        ended: (DesktopCore.CallSummary) -> Unit,
    ): DesktopCalls =
        DesktopCore(state, ended) { _ -> }

    /**
     * The core is built once and reused; later calls return the stored instance without touching
     * audio devices again.
     */
    private fun ensureCore(): DesktopCalls =
        core ?: (coreFactory ?: ::createNativeCore).invoke(::setState, ::appendHistory).also { c ->
                core = c
                // Apply the mic/speaker chosen in Settings to call media. With echo cancellation on,
                // the live echo session's devices take precedence when it has them.
                if (!wavMode) {
                    // The lock keeps the echo session from changing between reading its input and
                    // output devices.
                    synchronized(audioLock) {
                        c.setAudioDevices(
                            if (settings.echoCancellation) liveEcho?.inputDevice ?: settings.inputDevice else settings.inputDevice,
                            if (settings.echoCancellation) liveEcho?.outputDevice ?: settings.outputDevice else settings.outputDevice,
                        )
                    }
                }
            }

    private fun desktopTransferCompletion(state: DesktopCore.State): String? {
        // An attended transfer that succeeded on the current call wins; a blind transfer is used
        // only when it also belongs to the current call.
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
        // Numbers are matched through DesktopContactNumbers.key, so differently written forms of
        // the same number find the same contact; a blank contact name is treated as no name.
        val name = target?.let { rawTarget ->
            contacts.firstOrNull { contact ->
                contact.numbers.any { phone -> DesktopContactNumbers.key(phone.number) == DesktopContactNumbers.key(rawTarget) }
            }?.name?.takeIf { it.isNotBlank() }
        }
        // Falls back from contact name to the bare number, then to the generic recipient text.
        return text["desktop_transferred_to", name ?: target ?: text["pr_recipient"]]
    }

    /**
     * Accounts cannot be changed during a call, a waiting call, a running number check, or while
     * the runtime is in state 1 or 3.
     */
    val canManageAccounts get() = !busy && !call.inCall && call.waitingCall == null && !call.numberCheck?.inProgress.orFalse() && call.runtime !in setOf(1, 3)

    /**
     * States 1, 2 and 3 all count as connected; an account the runtime does not report counts as
     * not connected.
     */
    fun accountConnected(id: String): Boolean = call.accounts[id]?.state in setOf(1, 2, 3)

    /**
     * Only state 4 with code 401, 403 or 407 counts as an authorization failure; any other failure
     * code falls through to the generic registration message.
     */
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
        if (System.getenv("BITCALLER_OFFLINE") == "1" || closed || !canManageAccounts) return
        // Read once before any state changes, so the slot clearing and slot reuse below both
        // follow the runtime as it was on entry.
        val wasUnregistered = call.runtime in setOf(0, 4)
        // A saved restore takes every account and a full recovery every desired one. Otherwise this
        // account leads, joined by the other desired accounts when the runtime has to start again.
        val desired = when {
            restoreSaved -> accounts.toList()
            recovery && !retrySlot -> accounts.filter { it.id in desiredAccounts }
            wasUnregistered -> listOf(account) + accounts.filter { it.id != account.id && it.id in desiredAccounts }
            else -> listOf(account)
        }
        if (desired.isEmpty()) return
        desiredAccounts += desired.map { it.id }
        connectionDesired = true
        // Only a user-started connect resets the shared and per-account retry counters; a recovery
        // attempt keeps counting so its backoff keeps growing.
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
        // Slots are assigned in the order of desired, so in a restart the chosen account gets the
        // first free slot, for example slot 1 when the map was just cleared.
        desired.forEach { desiredAccount ->
            nativeSlots.getOrPut(desiredAccount.id) {
                // An account keeps the slot the runtime already reports unless the runtime is
                // starting over; otherwise it takes the lowest of slots 1 to 10 not yet assigned,
                // and with all ten taken first throws NoSuchElementException.
                call.accounts[desiredAccount.id]?.nativeSlot?.takeIf { !wasUnregistered }
                    ?: (1..10).first { it !in nativeSlots.values }
            }
        }
        val targets = desired.map { it to nativeSlots.getValue(it.id) }
        val native: DesktopCalls = ensureCore()
        val productSettings: DesktopSettings = settings
        // The target list, core and settings are captured now, so the worker registers exactly
        // what was chosen here even if the model changes meanwhile.
        work {
            // Skip when the selection changed before the worker ran.
            if (closed || connectedAccountId != account.id || !connectionDesired) return@work
            targets.forEach { (target, nativeSlot) ->
                native.addAccount(target.toAccountInfo(productSettings.sipNetworkPolicy), nativeSlot)
            }
        }
    }

    fun disconnect(account: DesktopAccount) {
        if (!canManageAccounts) return
        // Removing one entry only changes that account.
        desiredAccounts -= account.id
        accountRecoveryTimers.remove(account.id)?.stop()
        accountRetry.remove(account.id)
        registeredAccounts -= account.id
        nativeSlots -= account.id
        connectionDesired = desiredAccounts.isNotEmpty()
        recoveryTimer?.stop()
        recoveryTimer = null
        reconnecting = false
        registrationRetry.reset()
        // The core is asked to remove the account only when the runtime reports it.
        if (account.id in call.accounts) {
            core?.removeAccount(account.id)
        }
        // The first remaining desired account, in insertion order, becomes the saved default; null
        // when none remain.
        val promotedDefault = desiredAccounts.firstOrNull()
        work {
            val updated = store.loadSettings().copy(connectedAccountId = promotedDefault)
            store.saveSettings(updated)
            ui {
                settings = updated
                // The current selection is replaced only if it still points at the removed
                // account.
                if (connectedAccountId == account.id) connectedAccountId = promotedDefault
            }
        }
    }

    // Disconnect deregisters every account.
    fun disconnect() {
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
            val updated = store.loadSettings().copy(connectedAccountId = null)
            store.saveSettings(updated)
            ui { settings = updated; connectedAccountId = null }
        }
    }

}


/**
 * Treats null as false.
 */
private fun Boolean?.orFalse(): Boolean = this == true
