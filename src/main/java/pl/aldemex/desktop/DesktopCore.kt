/*
 * Drives a native SIP runtime from one daemon scheduler thread and turns its binary frames into an
 * immutable State, which it publishes to onState, and into CallSummary records, which it hands to
 * onEnded when calls end, are refused or are transferred. Public commands are queued onto that
 * owner thread through submit, which drains pending frames before running the command. A 50 ms
 * fixed-delay task keeps draining frames, advances recording and number-check work, refreshes
 * network data and sends keepalives. Native callbacks only copy frames into a bounded queue, so
 * every mutable field is read and written on the owner thread. Requests carry increasing ids, and
 * awaitResponse polls until a response frame with the same id has been consumed. Top-level helpers
 * derive result codes, build transfer summaries and filter diagnostic strings.
 */
package pl.aldemex.desktop

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import pl.aldemex.sip.bridge.NativeRuntimeFrameCallback
import pl.aldemex.sip.bridge.NativeSipBridge
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.call.SipCallerIdFrame
import pl.aldemex.sip.product.InternalNumberCheck
import pl.aldemex.sip.product.InternalNumbers
import pl.aldemex.sip.product.NumberCheckKind
import pl.aldemex.sip.product.NumberCheckResult
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductText
import pl.aldemex.sip.product.SecondCallPolicy
import pl.aldemex.sip.transfer.TransferPhase

/**
 * Upper bound for awaitResponse. Each native request that waits for its response frame fails after
 * 4 seconds, and that failure surfaces as an error state through guarded.
 */
private const val DESKTOP_RUNTIME_REQUEST_TIMEOUT_SECONDS = 4L

/**
 * The three listeners are the only way results leave this class. onState and onEnded are called
 * from the owner thread, and anything they throw is swallowed. onTransferDiagnostic only receives
 * strings that pass one of the fixed-shape filters at the end of the file.
 */
class DesktopCore(
    private val onState: (State) -> Unit,
    private val onEnded: (CallSummary) -> Unit = {},
    private val onTransferDiagnostic: (String) -> Unit = {},
) : DesktopCalls {
    // Immutable snapshot of runtime, registration, call, transfer, waiting-call and number-check
    // data. Every change is made with copy and goes through publish. A State built without an
    // explicit historyId gets a fresh random UUID, while copy carries the existing one forward.
    data class State(
        val runtime: Int = 0,
        val registrationCode: Int = 0,
        val callState: Int = 0,
        val callCause: Int = 0,
        val callResult: Int = 0,
        val callId: Long = 0,
        val caller: String = "",
        val incoming: Boolean = false,
        val muted: Boolean = false,
        val holdState: Int = 0,
        val error: String? = null,
        val connectedAtMillis: Long? = null,
        val accountId: String? = null,
        val callerNumber: String? = null,
        val restricted: Boolean = false,
        val ddiNumber: String? = null,
        val accounts: Map<String, DesktopAccountStatus> = emptyMap(),
        val attendedTransfer: DesktopAttendedTransfer? = null,
        val blindTransfer: DesktopBlindTransfer? = null,
        val waitingCall: DesktopWaitingCall? = null,
        val waitingAnswerInProgress: Boolean = false,
        val numberCheck: DesktopNumberCheckState? = null,
        val transferredOperationId: Long? = null,
        val transferredBy: String? = null,
        val cityRoute: Boolean = false,
        val historyId: String = UUID.randomUUID().toString(),
        val historyStartedAtMillis: Long = 0L,
    ) {
        /**
         * Requires runtime state 2. With no accounts it falls back to registrationCode being in
         * 200..299. Otherwise one account in state 3 is enough, so accounts in states 4 and 3
         * together still count as registered.
         */
        val registered get() = if (runtime != 2) false else if (accounts.isEmpty()) registrationCode in 200..299 else accounts.values.any { it.state == 3 }
        /**
         * Same gate as registered, but per account it asks DesktopAccountStatus.ready instead of
         * testing state 3, so the two can differ for an account that is registered but not ready.
         */
        val ready get() = if (runtime != 2) false else if (accounts.isEmpty()) registrationCode in 200..299 else accounts.values.any(DesktopAccountStatus::ready)
        /**
         * A call whose attended transfer has been completed on the platform stops counting as in
         * progress. Example: callState is ACTIVE and attendedTransfer has platformCompleted = true
         * with the same callId, so inCall is false. Commands guarded by inCall then treat the line
         * as free.
         */
        val inCall get() = callState in SipCallFrame.STATE_INCOMING..SipCallFrame.STATE_ENDING &&
            (attendedTransfer?.platformCompleted != true || attendedTransfer?.callId != callId)

        /**
         * A frame with a non-zero result or the FAILED state sets the call error. Otherwise an
         * existing call error is cleared only by a live frame that is ACTIVE or belongs to a
         * different non-zero call. Every other existing error is kept unchanged.
         */
        internal fun errorForCall(frame: SipCallFrame): String? = if (frame.result != 0 || frame.state == SipCallFrame.STATE_FAILED) {
            "desktop_error_call"
        } else {
            if (error == "desktop_error_call" && frame.state in SipCallFrame.STATE_INCOMING..SipCallFrame.STATE_ENDING &&
                (frame.callId != 0L && frame.callId != callId || frame.state == SipCallFrame.STATE_ACTIVE)
            ) null else error
        }

        /**
         * Prefers the code of the first account in state 4 whose code is non-zero and outside
         * 200..299. It falls back to registrationCode only while the current error is the
         * registration error. Example: every account is fine, error is desktop_error_registration
         * and registrationCode is 403, so the result is 403. A registrationCode of 0 or 200 gives
         * null.
         */
        internal val registrationFailureCode: Int?
            get() = accounts.values.firstOrNull {
                it.state == 4 && it.code != 0 && it.code !in 200..299
            }?.code ?: registrationCode.takeIf {
                error == "desktop_error_registration" && it != 0 && it !in 200..299
            }

        /**
         * Used after any exception in guarded and for runtime frames with a negative result. A
         * registration error survives only when registrationFailureCode can still name a failing
         * code. Every other case is reported as a native error.
         */
        internal fun errorAfterNativeFailure(): String = if (
            error == "desktop_error_registration" && registrationFailureCode != null
        ) {
            "desktop_error_registration"
        } else {
            "desktop_error_native"
        }

        /**
         * Frames for an account id that is not in accounts leave the state untouched. A repeated
         * failure frame with code 0 keeps the earlier code. Example: previous state 4 with code
         * 401, then a frame with state 4 and code 0, gives code 401, and registrationCode also
         * becomes 401.
         */
        internal fun withAccountFrame(frame: DesktopFrame.Account, accountId: String): State {
            val previous = accounts[accountId] ?: return this
            val code = if (frame.state == 4 && previous.state == 4 && frame.code == 0) {
                previous.code
            } else {
                frame.code
            }
            val next = previous.copy(state = frame.state, code = code)
            val updated = accounts + (accountId to next)
            return copy(
                registrationCode = when {
                    frame.state == 4 && code != 0 -> code
                    else -> registrationCode
                },
                error = when {
                    // A state-4 frame always raises the registration error. A frame with state 3
                    // or 1 clears that error only while runtime is not 4 and no account in the
                    // updated map is still in state 4. Any other error stays as it was.
                    frame.state == 4 -> "desktop_error_registration"
                    (frame.state == 3 || frame.state == 1) &&
                        error == "desktop_error_registration" &&
                        runtime != 4 ->
                        if (updated.values.any { account -> account.state == 4 }) error else null
                    else -> error
                },
                accounts = updated,
            )
        }

        /**
         * Folds a runtime frame into the runtime value, the primary account's entry,
         * registrationCode and error. success requires a result in 200..299, the event flag, and
         * either cause 2 with state 2 or cause 3 with state 0. legacyPrimarySuccess marks a
         * successful state-2 frame arriving while runtime is not yet 2.
         */
        internal fun withRuntimeFrame(frame: DesktopFrame.Runtime, primary: String?): State {
            val success = frame.result in 200..299 && frame.event && (
                (frame.cause == 2 && frame.state == 2) || (frame.cause == 3 && frame.state == 0)
                )
            val failed = frame.state == 4
            val legacyPrimarySuccess = success && frame.state == 2 && runtime != 2
            val mutable = accounts.toMutableMap()
            val primaryAccount = primary?.let(mutable::get)
            if (primary != null && primaryAccount != null) {
                // Mapping for the primary account. A state-0 frame gives 0 and a failed frame
                // gives 4. A state-2 frame for a primary that does not receive calls and is still
                // in state 2 gives 1. A successful state-2 frame gives 3 when the primary is in
                // state 2 or on a legacy success. Anything else keeps the old state.
                val state = when {
                    frame.state == 0 -> 0
                    failed -> 4
                    frame.state == 2 && !primaryAccount.receivesCalls && primaryAccount.state == 2 -> 1
                    success && frame.state == 2 && (primaryAccount.state == 2 || legacyPrimarySuccess) -> 3
                    else -> primaryAccount.state
                }
                // Examples. A failed frame with result -5, while the primary is already in state 4
                // with code 403, keeps 403. A failed frame with result 503 for a primary in state
                // 3 stores 503. A frame with result 0 keeps the old code, except for a failed
                // frame on a primary not yet in state 4, which gives 0. A non-failed frame that is
                // not a success also keeps the old code.
                val code = when {
                    failed && primaryAccount.state == 4 && primaryAccount.code != 0 && frame.result < 0 ->
                        primaryAccount.code
                    !failed && (!success || primaryAccount.state == 4 && !legacyPrimarySuccess) ||
                        frame.result == 0 ->
                        if (failed && primaryAccount.state != 4) 0 else primaryAccount.code
                    else -> frame.result
                }
                mutable[primary] = primaryAccount.copy(state = state, code = code)
            }
            return copy(
                runtime = frame.state,
                registrationCode = when {
                    success && frame.state == 2 -> frame.result
                    failed && frame.result != 0 -> when {
                        registrationFailureCode == null -> frame.result
                        frame.result in 300..699 -> frame.result
                        else -> registrationCode
                    }
                    else -> registrationCode
                },
                error = when {
                    // Failure always sets the registration error. A negative result goes through
                    // errorAfterNativeFailure. A success clears the error unless some account in
                    // the updated map is still in state 4.
                    failed -> "desktop_error_registration"
                    frame.result < 0 -> errorAfterNativeFailure()
                    success -> if (mutable.values.any { it.state == 4 }) error else null
                    else -> error
                },
                accounts = mutable,
            )
        }

        /**
         * Prints only the runtime, the callState and the number of accounts, so caller names,
         * numbers, account ids and transfer data are left out of the text.
         */
        override fun toString(): String =
            "DesktopCore.State(runtime=$runtime, callState=$callState, accounts=${accounts.size})"
    }

    // Record handed to onEnded. reason is null for calls that end normally. This file also sends
    // REJECTED, MISSED, BLOCKED, BUSY and TRANSFERRED, plus whatever reason the admission decision
    // supplies.
    data class CallSummary(
        val caller: String,
        val incoming: Boolean,
        val startedAtMillis: Long,
        val durationSeconds: Long,
        val answered: Boolean,
        val accountId: String? = null,
        val reason: String? = null,
        val number: String? = null,
        val cityRoute: Boolean = false,
        val historyId: String = UUID.randomUUID().toString(),
    ) {
        /**
         * Like State.toString, leaves caller, number, account and history id out of the text.
         */
        override fun toString(): String =
            "DesktopCore.CallSummary(incoming=$incoming, answered=$answered, reason=$reason)"
    }

    // Written only by publish on the owner thread. @Volatile lets other threads read the latest
    // snapshot, as dial(target) does on the caller's thread.
    @Volatile var state = State()
        private set

    // Single-threaded scheduler that owns the native handle and all mutable fields below. Its
    // daemon thread does not keep the JVM alive.
    private val owner = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "bitcaller-sip").apply { isDaemon = true }
    }
    // Flipped once by close. After that, submit and registerAccount drop new commands;
    // registerAccount wipes the credentials it was given.
    private val closing = AtomicBoolean(false)
    // Set by the native callback when the frame queue is full. Nothing here clears it, so from
    // then on every pump fails its check, and guarded turns each tick into a native error.
    private val overflow = AtomicBoolean(false)
    // Bounded to 128 frames. A full queue makes the callback refuse the frame instead of blocking
    // the native side.
    private val frames = LinkedBlockingQueue<ByteArray>(128)
    private var sip: NativeSipBridge? = null
    private var handle = 0L
    // Source of request ids, starting at 1. Each native command takes the next value, and
    // awaitResponse matches it against lastResponse.
    private var request = 1L
    // Runtime generation taken from the latest runtime frame. Call, account, identity and snapshot
    // data tagged with another generation is ignored or reset.
    private var generation = 0L
    // Request id and result of the last response frame consumed, written by consume before any
    // generation filter. awaitResponse reads both.
    private var lastResponse = 0L
    private var lastResponseResult = 0
    private var startedAtMillis = 0L
    // Generation and call id of the call last put on hold through setHeld. pump clears it once
    // that call is no longer the active one, and polls the native hold state only while it is set.
    private var holdOwner: Pair<Long, Long>? = null
    // Id of the call whose summary was last sent. It blocks a second summary when both a platform
    // transfer and an ended frame report the same call.
    private var summarizedCallId = 0L
    // Insertion-ordered keys (generation, callId) of busy-refused calls already summarized.
    // consumeIdentity trims it to the newest 128 by dropping the oldest first.
    private val summarizedRejected = LinkedHashSet<Pair<Long, Long>>()
    // nanoTime deadline for the next keepalive. It starts at 0, so the first tick after the
    // runtime reaches state 2 sends one.
    private var nextKeepalive = 0L
    private val lifecycle = DesktopPlatforms.current.lifecycle()
    // nanoTime deadline for the 2-second network, keepalive and microphone check in the periodic
    // task.
    private var nextNetworkCheck = 0L
    // Last network value pushed to the native layer. refreshNetwork skips an unforced refresh when
    // the network equals this.
    private var lastNetwork: DesktopNetwork? = null
    // Incremented whenever network data is pushed, and passed to the native layer unless the
    // network source is 0.
    private var networkEpoch = 0L
    // Native slot number to account id, in insertion order. Slot 1 is the primary account, used
    // for runtime frames and network settings.
    private val accountIds = LinkedHashMap<Int, String>()
    private val accountSettings = mutableMapOf<String, ProductAccountSettings>()
    private val policies = mutableMapOf<String, DesktopIncomingPolicy>()
    private val admission = DesktopIncomingAdmission()
    // Waiting call the user chose to answer, held until the current call has ended.
    private var waitingAcceptance: DesktopWaitingCall? = null
    private val waitingPromotion = DesktopWaitingPromotion()
    // Key (generation, token) of the waiting call last refused by policy. refreshWaiting sends the
    // refusal only once per key.
    private var rejectedWaiting: Pair<Long, Long>? = null
    private val waitingHistory = DesktopWaitingHistory()
    private var numberCheck: InternalNumberCheck? = null
    // Makes sure updateNumberCheck sends only one hangup for a decided number check.
    private var checkHangupSent = false
    private var recording: DesktopRecordingSession? = null
    private var recordingStopped: (() -> Unit)? = null

    // Does no decoding. It copies the native buffer, wipes the original, and queues the copy for
    // pump on the owner thread. When the queue is full it wipes the copy, raises overflow and
    // returns false.
    private val callback = object : NativeRuntimeFrameCallback {
        override fun onNativeFrame(frame: ByteArray): Boolean {
            val copy = frame.copyOf()
            frame.fill(0)
            return if (frames.offer(copy)) {
                true
            } else {
                copy.fill(0)
                overflow.set(true)
                false
            }
        }

        // Returns true without further work. Call frames are pulled by pump through
        // nativeRuntimeCallNextFrame instead.
        override fun onNativeCallFramesAvailable(): Boolean {
            return true
        }

        // Passes an event on only when it matches one of the fixed diagnostic shapes. Anything the
        // listener throws is discarded.
        override fun onNativeRegistrationFailure(event: String) {
            if (safeDesktopTransferDiagnostic(event) || safeDesktopRegistrationDiagnostic(event)) {
                runCatching { onTransferDiagnostic(event) }
            }
        }
    }

    // The first owner task creates the bridge and the runtime handle, then asks for a status
    // response and waits for it. If creation or the status request fails, guarded publishes an
    // error and handle may stay 0, so native() keeps failing for later commands.
    init {
        // Cancelled scheduled tasks are taken out of the work queue at once instead of waiting for
        // their delay to pass.
        owner.removeOnCancelPolicy = true
        owner.execute {
            guarded {
                val bridge = NativeSipBridge()
                sip = bridge
                handle = bridge.nativeRuntimeCreate(callback, 0)
                require(handle != 0L)
                val id = request++
                check(bridge.nativeRuntimeStatus(handle, id))
                awaitResponse(id)
            }
        }
        // Periodic tick every 50 ms. Fixed delay means a slow tick, for example one that drains
        // many frames, pushes back the next run instead of letting runs pile up.
        owner.scheduleWithFixedDelay({
            guarded {
                pump()
                val activeRecording = recording
                // A recording whose step returns false is closed, and its onStopped listener is
                // called.
                if (activeRecording?.step() == false) finishRecording()
                updateNumberCheck()
                // Runs at most every 2 seconds. While the lifecycle reports resumed, the network
                // is pushed with force, so the epoch rises, and a keepalive is sent at once and
                // the 20-second deadline restarts. While not resumed, only changed network data is
                // pushed.
                if (handle != 0L && System.nanoTime() >= nextNetworkCheck) {
                    val automatic = lifecycle.resumed()
                    refreshNetwork(automatic)
                    if (automatic && state.runtime == 2) {
                        check(native().nativeRuntimeProductKeepalive(handle))
                        nextKeepalive = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
                    }
                    // Only on the Windows platform and only during a call. A non-zero native audio
                    // error is published as the microphone error.
                    if (DesktopPlatforms.current is WindowsDesktopPlatform && state.inCall &&
                        native().nativeDesktopAudioError() != 0
                    ) {
                        publish(state.copy(error = "desktop_microphone_unavailable"))
                    }
                    nextNetworkCheck = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                }
                // Keepalive every 20 seconds while the runtime is in state 2. This is the only
                // keepalive path when the 2-second check runs without the resumed lifecycle.
                if (handle != 0L && state.runtime == 2 && System.nanoTime() >= nextKeepalive) {
                    check(native().nativeRuntimeProductKeepalive(handle))
                    nextKeepalive = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS)
    }

    // Registers the primary account in native slot 1, which also receives calls.
    override fun register(
        login: ByteArray,
        password: ByteArray,
        server: String,
        port: Int,
        transport: Int,
    ) {
        registerAccount(
            accountId = "primary",
            nativeSlot = 1,
            login = login,
            password = password,
            server = server,
            port = port,
            transport = transport,
            receivesCalls = true,
        )
    }

    // Credentials are wiped on every path: when closing, when the executor rejects the task, and
    // in the finally block after the task has run or failed. A broken rule inside the task throws,
    // and guarded turns it into an error state instead of an exception for the caller.
    override fun registerAccount(
        accountId: String,
        nativeSlot: Int,
        login: ByteArray,
        password: ByteArray,
        server: String,
        port: Int,
        transport: Int,
        receivesCalls: Boolean,
    ) {
        if (closing.get()) {
            login.fill(0)
            password.fill(0)
            return
        }
        try {
            owner.execute {
                try {
                    guarded {
                        pump()
                        // Slots must be in 1..10, and an account id cannot already be bound to a
                        // different slot.
                        require(accountId.isNotBlank() && nativeSlot in 1..10)
                        require(
                            accountIds.none {
                                it.value == accountId && it.key != nativeSlot
                            },
                        )
                        require(
                            login.isNotEmpty() &&
                                password.isNotEmpty() &&
                                port in 1..65535,
                        )
                        require(server.isNotBlank() && server.none { it.isWhitespace() || it == '\u0000' })
                        // Registration changes are refused during a call, while a waiting call
                        // exists, and while a number check runs.
                        require(!state.inCall && state.waitingCall == null && state.numberCheck?.inProgress != true)
                        // When the runtime is not in state 2, registering starts from scratch.
                        // Only slot 1 may do that, and the runtime, the slot map, admission state
                        // and listed accounts are reset first. Otherwise the slot may only be
                        // bound to this same account.
                        val start = state.runtime != 2
                        if (start) {
                            require(nativeSlot == 1)
                            stopRuntime()
                            accountIds.clear()
                            admission.reset()
                            publish(state.copy(error = null, accounts = emptyMap(), waitingCall = null))
                        } else {
                            val bound = accountIds[nativeSlot]
                            require(bound == null || bound == accountId)
                        }
                        accountIds[nativeSlot] = accountId
                        // The account is bound and shown in state 2 before the native request, so
                        // account frames for the slot can be mapped to the id while awaitResponse
                        // pumps.
                        publish(
                            state.copy(
                                accounts = state.accounts + (
                                    accountId to DesktopAccountStatus(
                                        nativeSlot = nativeSlot,
                                        receivesCalls = receivesCalls,
                                        state = 2,
                                )
                                ),
                            ),
                        )
                        // The server is passed as bytes and wiped afterwards, the same way as the
                        // credentials.
                        val serverBytes = server.toByteArray()
                        try {
                            val id = request++
                            check(
                                if (start) {
                                    // The start path sets the runtime account without a slot
                                    // number. The add path sets a specific slot with its
                                    // incoming-call flag.
                                    native().nativeRuntimeAccountSet(
                                        handle,
                                        id,
                                        generation,
                                        login,
                                        password,
                                        serverBytes,
                                        port,
                                        transport,
                                    )
                                } else {
                                    native().nativeRuntimeAccountSlotSet(
                                        handle,
                                        id,
                                        generation,
                                        nativeSlot,
                                        if (receivesCalls) 1 else 0,
                                        login,
                                        password,
                                        serverBytes,
                                        port,
                                        transport,
                                    )
                                },
                            )
                            awaitResponse(id)
                        } finally {
                            serverBytes.fill(0)
                        }
                        // Order of the start path: push network data, register the primary, start
                        // the runtime, then wait for the start response. After that, wait up to 12
                        // s for runtime state 2 or 4 and require 2. Once the runtime is up, the
                        // same slot configuration is sent again with nativeRuntimeAccountSlotSet,
                        // and the account is shown as state 2 once more.
                        if (start) {
                            refreshNetwork(force = true)
                            check(native().nativeRuntimePrimaryRegister(handle, request++, false))
                            check(native().nativeRuntimeStart(handle, request++, generation))
                            // request was incremented last for the start command, so request - 1
                            // is that command's id.
                            awaitResponse(request - 1)
                            awaitCondition(12) {
                                state.runtime == 2 || state.runtime == 4
                            }
                            check(state.runtime == 2)
                            publish(
                                state.copy(
                                    accounts = state.accounts + (
                                        accountId to DesktopAccountStatus(
                                            nativeSlot = nativeSlot,
                                            receivesCalls = receivesCalls,
                                            state = 2,
                                    )
                                    ),
                                ),
                            )
                            val serverBytes = server.toByteArray()
                            try {
                                val id = request++
                                check(
                                    native().nativeRuntimeAccountSlotSet(
                                        handle,
                                        id,
                                        generation,
                                        nativeSlot,
                                        if (receivesCalls) 1 else 0,
                                        login,
                                        password,
                                        serverBytes,
                                        port,
                                        transport,
                                    ),
                                )
                                awaitResponse(id)
                            } finally {
                                serverBytes.fill(0)
                            }
                        }
                        // Both calls return early when no settings or no slot are known, so
                        // settings stored earlier through updateAccountSettings take effect here.
                        applyAccountSettings(accountId)
                        applyPolicy(accountId)
                    }
                } finally {
                    login.fill(0)
                    password.fill(0)
                }
            }
        } catch (_: RejectedExecutionException) {
            login.fill(0)
            password.fill(0)
        }
    }

    // The settings must carry the same account id. They are stored even when the account has no
    // slot yet, and applied when it is registered.
    override fun updateAccountSettings(accountId: String, settings: ProductAccountSettings) {
        submit {
            require(settings.accountId == accountId)
            accountSettings[accountId] = settings
            applyAccountSettings(accountId)
        }
    }

    // Exactly one slot must map to the id. None or several makes singleOrNull return null, and the
    // lookup throws.
    private fun slot(accountId: String) =
        accountIds.entries.singleOrNull { it.value == accountId }?.key
            ?: error("Unknown account")

    // Pushes the display name and internal-number settings for the account's slot. For slot 1 it
    // also pushes network data with force. The byte arrays are wiped even when a native call
    // fails.
    private fun applyAccountSettings(accountId: String) {
        val settings = accountSettings[accountId] ?: return
        val slot = accountIds.entries.firstOrNull { it.value == accountId }?.key ?: return
        if (slot == 1) refreshNetwork(force = true)
        val values = listOf(
            settings.presentedName,
            settings.internalNumbers.extension,
            settings.internalNumbers.cityNumber,
        ).map { it.toByteArray() }
        try {
            check(native().nativeProductSetDisplayNameAccount(slot, values[0]))
            check(
                native().nativeInternalSettingsAccount(
                    slot,
                    if (settings.serviceProfile == ProductServiceProfile.OTOTELEFON) 1 else 0,
                    settings.internalNumbers.enabled,
                    settings.internalNumbers.confirmed,
                    values[1],
                    values[2],
                ),
            )
        } finally {
            values.forEach { it.fill(0) }
        }
    }

    // Works only once slot 1 is bound and has settings. If reading the platform network fails, an
    // empty DesktopNetwork is used. lastNetwork is updated only after the native call succeeds, so
    // a failed push is tried again on the next unforced refresh.
    private fun refreshNetwork(force: Boolean = false) {
        val primary = accountIds[1] ?: return
        val settings = accountSettings[primary] ?: return
        val next = runCatching { DesktopPlatforms.current.network() }
            .getOrDefault(DesktopNetwork())
        if (!force && next == lastNetwork) return
        if (force || next != lastNetwork) networkEpoch += 1
        val values = listOf(
            settings.internalNumbers.extension,
            settings.internalNumbers.cityNumber,
            next.address,
        ).map { it.toByteArray(Charsets.US_ASCII) }
        try {
            check(
                native().nativeInternalSettings(
                    if (settings.serviceProfile == ProductServiceProfile.OTOTELEFON) 1 else 0,
                    settings.internalNumbers.enabled,
                    settings.internalNumbers.confirmed,
                    values[0],
                    values[1],
                    values[2],
                    next.prefix,
                    if (next.source == 0) 0L else networkEpoch,
                    next.source,
                ),
            )
            lastNetwork = next
        } finally {
            values.forEach { it.fill(0) }
        }
    }

    // Stores a copy of the blocked numbers and the effective second-call policy. Only the waiting
    // flag goes to native code; blocking is checked in refreshWaiting and consumeIdentity.
    override fun setIncomingPolicy(
        accountId: String,
        doNotDisturb: Boolean,
        blocking: ProductCallBlocking,
        secondPolicy: SecondCallPolicy,
    ) {
        submit {
            policies[accountId] = DesktopIncomingPolicy(
                doNotDisturb = doNotDisturb,
                blocking = blocking.copy(numbers = blocking.numbers.toSet()),
                secondPolicy = secondPolicy.effective(),
            )
            applyPolicy(accountId)
        }
    }

    // Tells the native layer whether waiting calls on this slot are to be reported, which is true
    // only for the NOTIFY second-call policy. With no stored policy it sends false.
    private fun applyPolicy(accountId: String) {
        val slot = accountIds.entries.firstOrNull { it.value == accountId }?.key ?: return
        val bridge = native()
        val policy = policies[accountId]
        check(bridge.nativeWaitingPolicy(slot, policy?.secondPolicy == SecondCallPolicy.NOTIFY))
    }

    // Refused during a call or while a waiting call exists. registrationCode becomes 200 if any
    // remaining account is in state 3, and 0 otherwise. The registration error is cleared when no
    // remaining account is in state 4.
    override fun removeAccount(accountId: String) {
        submit {
            require(!state.inCall && state.waitingCall == null)
            val slot = slot(accountId)
            val id = request++
            check(native().nativeRuntimeAccountSlotRemove(handle, id, generation, slot))
            awaitResponse(id)
            check(native().nativeWaitingPolicy(slot, false))
            accountIds.remove(slot)
            accountSettings.remove(accountId)
            policies.remove(accountId)
            val remaining = state.accounts - accountId
            val any = remaining.values.any { it.state == 3 }
            publish(
                state.copy(
                    registrationCode = if (any) 200 else 0,
                    error = state.error.takeUnless {
                        it == "desktop_error_registration" &&
                            remaining.values.none { account -> account.state == 4 }
                    },
                    accounts = remaining,
                ),
            )
        }
    }

    // Closes any recording, stops the runtime, clears the native account list and forgets every
    // slot binding. Refused during a call or while a waiting call exists.
    override fun unregister() {
        submit {
            require(!state.inCall && state.waitingCall == null)
            finishRecording()
            stopRuntime()
            val id = request++
            check(native().nativeRuntimeAccountClear(handle, id, generation))
            awaitResponse(id)
            accountIds.clear()
            admission.reset()
            publish(state.copy(accounts = emptyMap()))
        }
    }

    // Reads state on the caller's thread to pick the account bound to slot 1. If none is listed it
    // uses the id "primary", which dialNow then rejects unless such an account is ready.
    override fun dial(target: String) {
        val account = state.accounts.entries.firstOrNull { it.value.nativeSlot == 1 }
            ?.key ?: "primary"
        dial(account, target)
    }

    override fun dial(accountId: String, target: String) {
        submit {
            dialNow(accountId, target)
        }
    }

    // Needs runtime state 2, no call, no waiting call and a ready account. The target is trimmed
    // and must be 1 to 64 characters with no control characters. The call is shown as outgoing
    // before the native dial, and an attended transfer already completed on the platform is kept.
    private fun dialNow(accountId: String, target: String) {
        require(state.runtime == 2 && !state.inCall && state.waitingCall == null)
        require(state.accounts[accountId]?.ready == true)
        refreshNetwork()
        val value = target.trim()
        require(value.isNotEmpty() && value.length <= 64 && value.none { it.isISOControl() })
        publish(
            state.copy(
                caller = value,
                incoming = false,
                muted = false,
                error = null,
                connectedAtMillis = null,
                accountId = accountId,
                callerNumber = value,
                restricted = false,
                ddiNumber = null,
                attendedTransfer = state.attendedTransfer?.takeIf { it.platformCompleted },
                blindTransfer = null,
                transferredOperationId = null,
                transferredBy = null,
                cityRoute = false,
            ),
        )
        val bytes = value.toByteArray()
        try {
            val id = request++
            numberCheck?.takeIf { state.numberCheck?.inProgress == true }?.requestId = id
            check(
                native().nativeRuntimeCallDialAccount(
                    handle,
                    id,
                    generation,
                    slot(accountId),
                    bytes,
                    3,
                ),
            )
        } finally {
            bytes.fill(0)
        }
    }

    // Runs on the calling thread through a newly created bridge, not through submit. Each name
    // must encode to fewer than 512 bytes.
    override fun setAudioDevices(input: String, output: String) {
        require(input.toByteArray().size < 512 && output.toByteArray().size < 512)
        check(NativeSipBridge().nativeDesktopAudioDevices(input.toByteArray(), output.toByteArray()))
    }

    // Only for an active call with no transfer in progress. When the native call returns 0,
    // holdState is set to 2 at once and holdOwner is recorded. pump then replaces holdState with
    // the native hold state.
    override fun setHeld(held: Boolean) {
        submit {
            require(
                state.callState == SipCallFrame.STATE_ACTIVE &&
                    state.attendedTransfer?.inProgress != true &&
                    state.blindTransfer?.inProgress != true,
            )
            when (native().nativeSystemHold(generation, state.callId, held)) {
                0 -> {
                    holdOwner = generation to state.callId
                    publish(state.copy(holdState = 2, error = null))
                }
                else -> publish(state.copy(error = "desktop_error_hold"))
            }
        }
    }

    override fun answer() {
        submit {
            // Only an incoming call can be answered. The accept command is sent for the current
            // callId.
            require(state.callState == SipCallFrame.STATE_INCOMING)
            control(CALL_ACCEPT)
        }
    }

    override fun hangup() {
        submit {
            // An incoming call is rejected and any other live call is hung up. With no call in
            // progress nothing is sent.
            if (state.inCall) control(if (state.callState == SipCallFrame.STATE_INCOMING) CALL_REJECT else CALL_HANGUP)
        }
    }

    override fun setMuted(muted: Boolean) {
        submit {
            require(state.callState == SipCallFrame.STATE_ACTIVE)
            // Only during an active call. The native flag is 1 for muted and 0 for unmuted, and
            // the muted field follows the FLAG_MUTED bit of later call frames.
            control(CALL_MUTE, value = if (muted) 1 else 0)
        }
    }

    override fun dtmf(symbol: Char) {
        submit {
            // Only 0-9, *, #, and A-D are allowed, sent as the character code. For example '#' is
            // sent as 35.
            require(state.callState == SipCallFrame.STATE_ACTIVE && symbol in "0123456789*#ABCD")
            control(CALL_DTMF, value = symbol.code)
        }
    }

    // Maps a command constant to the native call for the given call id, which defaults to the
    // current call, and takes the next request id. A non-zero native status throws through check.
    private fun control(operation: Int, callId: Long = state.callId, value: Int = 0) {
        val id = request++
        check(
            when (operation) {
                CALL_ACCEPT ->
                    native().nativeRuntimeCallAccept(handle, id, generation, callId)
                CALL_REJECT ->
                    native().nativeRuntimeCallReject(handle, id, generation, callId)
                CALL_HANGUP ->
                    native().nativeRuntimeCallHangup(handle, id, generation, callId)
                CALL_MUTE ->
                    native().nativeRuntimeCallSetMuted(handle, id, generation, callId, value)
                CALL_DTMF ->
                    native().nativeRuntimeCallSendDtmf(handle, id, generation, callId, value)
                CALL_CALLER_ID ->
                    native().nativeRuntimeCallCallerId(handle, id, generation, callId)
                CALL_FORGET ->
                    native().nativeRuntimeCallForgetCallerId(handle, id, generation, callId)
                else -> error("Unsupported call command")
            },
        )
    }

    // Needs an active call with no waiting call and no transfer in progress, and a target accepted
    // by ProductDialNumberPolicy.normalize. Any recording is closed before the consult leg starts.
    override fun consultStart(target: String) {
        submit {
            require(
                state.callState == SipCallFrame.STATE_ACTIVE &&
                    state.waitingCall == null &&
                    state.attendedTransfer?.inProgress != true &&
                    state.blindTransfer?.inProgress != true,
            )
            val normalized = requireNotNull(ProductDialNumberPolicy.normalize(target))
            val value = normalized.toByteArray()
            try {
                finishRecording()
                check(native().nativeConsultStart(generation, state.callId, value))
            } finally {
                value.fill(0)
            }
        }
    }

    // The transfer must belong to the current generation and call, and the action must be allowed
    // by its flags. RETRY_RESUME is allowed only in the RESUME_FAILED phase, and unknown actions
    // are refused.
    override fun consultAction(action: Int) {
        submit {
            val transfer = requireNotNull(state.attendedTransfer)
            require(transfer.generation == generation && transfer.callId == state.callId)
            require(
                when (action) {
                    DesktopAttendedTransfer.RETURN -> transfer.canReturn
                    DesktopAttendedTransfer.COMPLETE -> transfer.canComplete
                    DesktopAttendedTransfer.RETRY_RESUME -> transfer.phase == TransferPhase.RESUME_FAILED
                    else -> false
                },
            )
            check(
                native().nativeConsultAction(
                    generation,
                    state.callId,
                    transfer.transferId,
                    action,
                ),
            )
        }
    }

    // The length limit of 1..64 applies to the trimmed UTF-8 bytes, while control characters are
    // checked on the untrimmed target. Any recording is closed before the transfer starts.
    override fun transferBlind(target: String) {
        submit {
            require(
                state.callState == SipCallFrame.STATE_ACTIVE &&
                    state.waitingCall == null &&
                    state.attendedTransfer?.inProgress != true,
            )
            val value = target.trim().toByteArray()
            try {
                require(value.size in 1..64 && target.none { it.isISOControl() })
                finishRecording()
                check(native().nativeBlindTransferStart(generation, state.callId, value))
            } finally {
                value.fill(0)
            }
        }
    }

    // Works in two steps. A live current call is rejected or hung up first, and the waiting call
    // is accepted later by acceptWaitingAfterEnd, once projectCall sees that call end. Repeated
    // presses while an answer is pending are ignored. A failure clears the pending answer and
    // rethrows, so guarded reports it.
    override fun answerWaiting() {
        submit {
            val waiting = state.waitingCall ?: return@submit
            if (waitingAcceptance != null || waitingPromotion.pending) return@submit
            require(waiting.generation == generation && state.attendedTransfer?.inProgress != true)
            waitingAcceptance = waiting
            publish(state.copy(waitingAnswerInProgress = true))
            try {
                if (state.inCall) {
                    control(if (state.callState == SipCallFrame.STATE_INCOMING) CALL_REJECT else CALL_HANGUP)
                } else {
                    acceptWaitingAfterEnd()
                }
            } catch (error: Exception) {
                waitingAcceptance = null
                publish(state.copy(waitingAnswerInProgress = false))
                throw error
            }
        }
    }

    // Ignored while an answer is pending. Otherwise it refuses the call natively, records it as
    // REJECTED and clears all waiting state.
    override fun rejectWaiting() {
        submit {
            val waiting = state.waitingCall ?: return@submit
            if (state.waitingAnswerInProgress) return@submit
            check(native().nativeWaitingAction(waiting.generation, waiting.token, false))
            summarizeWaiting(waiting, "REJECTED")
            waitingAcceptance = null
            waitingPromotion.reset()
            publish(state.copy(waitingCall = null, waitingAnswerInProgress = false))
        }
    }

    // waitingHistory decides whether the call still needs a summary. A null result means nothing
    // is sent, and listener exceptions are swallowed.
    private fun summarizeWaiting(waiting: DesktopWaitingCall, reason: String) {
        waitingHistory.complete(waiting, reason, System.currentTimeMillis())?.let {
            try {
                onEnded(it)
            } catch (_: Exception) {
            }
        }
    }

    // Runs when the current call has ended, or at once when no call was live. The native accept is
    // sent only if the pending call is still the shown waiting call of the current generation.
    // refreshWaiting later answers the promoted call through waitingPromotion.
    private fun acceptWaitingAfterEnd() {
        val pending = waitingAcceptance ?: return
        waitingAcceptance = null
        if (pending == state.waitingCall && pending.generation == generation) {
            check(native().nativeWaitingAction(pending.generation, pending.token, true))
            waitingPromotion.begin(pending)
        } else {
            publish(state.copy(waitingAnswerInProgress = false))
        }
    }

    // Starts a test dial to the account's own number. While the guard of an earlier check is
    // active, it only shows a WAITING state and does not dial. A city check needs one of the
    // account's own numbers that is a valid city number. Other kinds need a valid extension equal
    // to the configured extension.
    override fun checkNumber(accountId: String, number: String, kind: DesktopNumberCheckKind) {
        submit {
            require(!state.inCall && state.numberCheck?.inProgress != true && state.waitingCall == null)
            val now = elapsedMillis()
            if (numberCheck?.guardActive(generation, now) == true) {
                publish(
                    state.copy(
                        numberCheck = DesktopNumberCheckState(
                            accountId,
                            number,
                            kind,
                            "WAITING",
                            false,
                        ),
                    ),
                )
                return@submit
            }
            val settings = requireNotNull(accountSettings[accountId])
            require(
                kind == DesktopNumberCheckKind.CITY && number in settings.myNumbers.map { it.number } &&
                    InternalNumbers.validCityNumber(number) ||
                    kind != DesktopNumberCheckKind.CITY &&
                    InternalNumbers.validExtension(number) &&
                    settings.internalNumbers.extension == number,
            )
            numberCheck = InternalNumberCheck(
                accountId = accountId,
                generation = generation,
                number = number,
                startedAt = now,
                kind = NumberCheckKind.valueOf(kind.name),
                confirmedCity = settings.internalNumbers.cityNumber.takeIf { settings.internalNumbers.confirmed },
                storeAccountId = accountId,
                requireDestination = kind == DesktopNumberCheckKind.CITY &&
                    settings.myNumbers.size > 1,
                expectedCaller =
                    settings.internalNumbers.cityNumber.takeIf { kind == DesktopNumberCheckKind.CITY },
            )
            checkHangupSent = false
            // Waiting-call reporting is switched off for the slot during the check. applyPolicy
            // switches it back once updateNumberCheck sees the check complete.
            check(native().nativeWaitingPolicy(slot(accountId), false))
            publish(
                state.copy(
                    numberCheck = DesktopNumberCheckState(accountId, number, kind),
                ),
            )
            try {
                dialNow(accountId, number)
            } catch (error: Exception) {
                numberCheck?.terminal()
                updateNumberCheck()
                throw error
            }
        }
    }

    // Monotonic milliseconds from nanoTime, used for number-check timing so wall-clock changes do
    // not affect it.
    private fun elapsedMillis() = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

    // Runs on every tick and after each frame that belongs to the check. Once a result is decided
    // for a bound call that has not ended, one hangup is sent. The check counts as complete only
    // when the end has been seen and the result is no longer CHECKING.
    private fun updateNumberCheck() {
        val active = numberCheck ?: return
        if (state.numberCheck?.inProgress != true) return
        active.timeout(elapsedMillis())
        if (active.result != NumberCheckResult.CHECKING && active.callId != 0L &&
            !active.terminalSeen && !checkHangupSent
        ) {
            checkHangupSent = true
            control(CALL_HANGUP, active.callId)
        }
        val complete = active.terminalSeen && active.result != NumberCheckResult.CHECKING
        publish(
            state.copy(
                numberCheck = state.numberCheck?.copy(
                    result = active.result.name,
                    inProgress = !complete,
                ),
            ),
        )
        if (complete) applyPolicy(active.accountId)
    }

    // Needs an active call, no recording, and no attended transfer in progress. The session is
    // created on the owner thread.
    override fun startRecording(
        create: (DesktopRecordingSource) -> DesktopRecordingSession,
        onStopped: () -> Unit,
    ) {
        submit {
            require(
                state.callState == SipCallFrame.STATE_ACTIVE &&
                    recording == null &&
                    state.attendedTransfer?.inProgress != true,
            )
            val expected = generation
            val callId = state.callId
            val ownerThread = Thread.currentThread()
            // The recording source is used only on the owner thread, for the same generation and
            // call.
            val source = DesktopCoreRecordingSource(ownerThread, this, expected, callId)
            recording = create(source)
            recordingStopped = onStopped
        }
    }

    override fun stopRecording() {
        submit { finishRecording() }
    }

    // The fields are cleared before close, so a re-entrant call finds nothing to close. onStopped
    // still runs when close throws, and its own exceptions are swallowed, while an exception from
    // close reaches the caller.
    private fun finishRecording() {
        val active = recording ?: return
        recording = null
        try {
            active.close()
        } finally {
            val stopped = recordingStopped
            recordingStopped = null
            try {
                stopped?.invoke()
            } catch (_: Exception) {
            }
        }
    }

    // Runs only once. On the owner thread it closes the recording, stops and destroys the runtime
    // even if stopping fails, wipes queued frames, closes the lifecycle and shuts down the
    // executor. By default, shutting down a ScheduledThreadPoolExecutor also stops its periodic
    // tasks.
    override fun close() {
        if (!closing.compareAndSet(false, true)) return
        owner.execute {
            runCatching {
                if (handle != 0L) {
                    try {
                        finishRecording()
                        stopRuntime()
                    } finally {
                        native().nativeRuntimeDestroy(handle)
                        handle = 0L
                    }
                }
            }
            while (true) frames.poll()?.fill(0x00) ?: break
            runCatching { lifecycle.close() }
            owner.shutdown()
        }
    }

    // Waits for the owner thread to finish after close. Returns false when the timeout runs out
    // first.
    fun awaitClosed(timeoutSeconds: Long = 15): Boolean =
        owner.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)

    // Throws when the bridge has not been created or the handle is 0, for example after close or
    // after a failed init. Callers on the owner thread then end in guarded.
    private fun native(): NativeSipBridge {
        return requireNotNull(sip).also { require(handle != 0L) }
    }

    internal fun nativeBridge() = native()

    // Overload for native status codes, alongside Kotlin's check(Boolean) used for boolean
    // results. Any non-zero status throws IllegalStateException.
    private fun check(code: Int) {
        if (code != 0) error("native command failed")
    }

    // Commands are dropped without notice while closing or when the executor rejects them. Frames
    // are drained before the action, so its preconditions see the newest state.
    private fun submit(action: () -> Unit) {
        if (closing.get()) return
        try {
            owner.execute {
                guarded {
                    pump()
                    action()
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    // Catches every Throwable, including errors and failed require and check calls, and shows it
    // only as an error state. The task itself does not rethrow.
    private fun guarded(action: () -> Unit) {
        try {
            action()
        } catch (_: Throwable) {
            publish(state.copy(error = state.errorAfterNativeFailure()))
        }
    }

    // Unchanged snapshots are not sent again. Data-class equality compares every field, including
    // historyId, and listener exceptions are swallowed.
    private fun publish(next: State) {
        if (next == state) return
        state = next
        try {
            onState(next)
        } catch (_: Exception) {
        }
    }

    // Keeps draining frames while it waits, because the response frame can only be consumed on
    // this same thread. It fails on timeout, on a different response id, or on a non-zero result.
    private fun awaitResponse(id: Long) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(
            DESKTOP_RUNTIME_REQUEST_TIMEOUT_SECONDS,
        )
        while (lastResponse != id && System.nanoTime() < deadline) {
            pump()
            Thread.sleep(10)
        }
        check(lastResponse == id && lastResponseResult == 0)
    }

    // Polls every 10 ms, draining frames, and throws if the predicate is still false at the
    // deadline.
    private fun awaitCondition(seconds: Long, predicate: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!predicate() && System.nanoTime() < deadline) {
            pump()
            Thread.sleep(10)
        }
        check(predicate())
    }

    // Does nothing when the runtime is already 0. Otherwise it waits up to 12 s for runtime 0,
    // then resets admission and waiting state, fails any number check, and clears every call and
    // transfer field. An unfinished check is shown as FAILED when the check has no result.
    private fun stopRuntime() {
        if (state.runtime == 0) return
        check(native().nativeRuntimeStop(handle, request++, generation))
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
        while (state.runtime != 0 && System.nanoTime() < deadline) {
            pump()
            Thread.sleep(20)
        }
        check(state.runtime == 0)
        admission.reset()
        waitingAcceptance = null
        waitingPromotion.reset()
        numberCheck?.fail()
        publish(
            state.copy(
                callState = 0,
                caller = "",
                incoming = false,
                callId = 0,
                connectedAtMillis = null,
                callerNumber = null,
                restricted = false,
                ddiNumber = null,
                attendedTransfer = null,
                blindTransfer = null,
                waitingCall = null,
                waitingAnswerInProgress = false,
                numberCheck = state.numberCheck?.copy(
                    result = numberCheck?.result?.name ?: "FAILED",
                    inProgress = false,
                ),
                transferredOperationId = null,
                transferredBy = null,
            ),
        )
    }

    // A full frame queue stops every pass here. Each of the three sources is drained for at most
    // 256 frames, so one pass cannot run without limit. After that, hold state, waiting-call data
    // and both transfer snapshots are refreshed.
    private fun pump() {
        if (handle == 0L) return
        check(!overflow.get())
        // Each source is drained for at most 256 frames per pass.
        for (i in 0 until 256) {
            val frame = frames.poll() ?: break
            consume(frame)
        }
        for (i in 0 until 256) {
            val identity = native().nativeRuntimeCallerIdNextFrame(handle) ?: break
            consume(identity)
        }
        for (i in 0 until 256) {
            val call = native().nativeRuntimeCallNextFrame(handle) ?: break
            consume(call)
        }
        // Clears holdOwner when the call is no longer active or differs from the one put on hold,
        // so a new call never shows the old hold state.
        if (state.callState != SipCallFrame.STATE_ACTIVE || holdOwner != generation to state.callId) holdOwner = null
        val held = if (holdOwner == null) 0 else native().nativeSystemHoldState(generation, state.callId)
        if (held != state.holdState) publish(state.copy(holdState = held))
        refreshWaiting()
        // Snapshot bytes are wiped after decoding. A snapshot is used only for the current
        // generation and for either the current call or no call at all. The summary is computed
        // before publish, because storing a platform-completed transfer makes inCall false, and
        // completedDesktopPlatformTransfer would then return null.
        native().nativeConsultSnapshot()?.let { bytes ->
            val snapshot = try {
                DesktopNativeSnapshots.attended(bytes)
            } finally {
                bytes.fill(0)
            }
            val current = snapshot?.takeIf {
                it.generation == generation && (it.callId == state.callId || !state.inCall)
            }
            val summary = completedDesktopPlatformTransfer(
                current = state,
                transfer = current,
                generation = generation,
                startedAtMillis = startedAtMillis,
                now = System.currentTimeMillis(),
            )
            if (summary != null) {
                finishRecording()
                // Marks the call as summarized, so its later ended frame does not produce a second
                // summary.
                summarizedCallId = state.callId
            }
            publish(state.copy(attendedTransfer = current))
            if (summary != null) {
                try {
                    onEnded(summary)
                } catch (_: Exception) {
                }
            }
        }
        // A blind transfer snapshot for the current call may turn it into a new call for the
        // receiver. The old leg is then summarized as TRANSFERRED, and the start time restarts.
        // With no usable snapshot, the blind transfer shown in the state is cleared.
        native().nativeBlindTransferSnapshot()?.let { bytes ->
            val snapshot = try {
                DesktopNativeSnapshots.blind(bytes)
            } finally {
                bytes.fill(0)
            }
            val current = snapshot?.takeIf {
                it.generation == generation && (it.callId == state.callId || !state.inCall)
            }
            if (current != null) {
                val finishedAtMillis = System.currentTimeMillis()
                val replacement = projectDesktopReceiverTransfer(
                    current = state,
                    transfer = current,
                    generation = generation,
                    startedAtMillis = startedAtMillis,
                    now = finishedAtMillis,
                )
                if (replacement != null) {
                    finishRecording()
                    try {
                        onEnded(replacement.completed)
                    } catch (_: Exception) {
                    }
                    startedAtMillis = finishedAtMillis
                    // Reset to 0 because the replacement call keeps the same callId, and its own
                    // end must still produce a summary.
                    summarizedCallId = 0L
                    publish(replacement.next.copy(blindTransfer = current))
                } else {
                    publish(state.copy(blindTransfer = current))
                }
            } else {
                publish(state.copy(blindTransfer = null))
            }
        }
    }

    // The frame size chooses the decoder. Every frame is wiped in finally, whether decoding
    // succeeds, fails or is ignored.
    private fun consume(bytes: ByteArray) {
        try {
            // The frame size tells call frames and caller-id frames apart from runtime/account frames.
            if (bytes.size == 104) {
                SipCallFrame.decode(bytes)?.let(::consumeCall)
                return
            }
            if (bytes.size == 128 || bytes.size == 576) {
                SipCallerIdFrame.decode(bytes)?.let(::consumeIdentity)
                return
            }
            when (val frame = DesktopFrame.decode(bytes)) {
                is DesktopFrame.Account -> {
                    // The response id and result are recorded before the generation filter, so
                    // awaitResponse also sees responses carrying another generation.
                    if (frame.response) {
                        lastResponse = frame.request
                        lastResponseResult = frame.result
                    }
                    if (frame.generation != generation) return
                    val accountId = accountIds[frame.slot] ?: return
                    publish(state.withAccountFrame(frame, accountId))
                }
                is DesktopFrame.Runtime -> {
                    // A new generation drops waiting-call, admission, transfer and recording state
                    // tied to the old runtime before the generation changes.
                    if (generation != frame.generation) {
                        admission.reset()
                        waitingAcceptance = null
                        waitingPromotion.reset()
                        rejectedWaiting = null
                        finishRecording()
                        publish(
                            state.copy(
                                waitingCall = null,
                                attendedTransfer = null,
                                blindTransfer = null,
                                waitingAnswerInProgress = false,
                            ),
                        )
                    }
                    generation = frame.generation
                    if (frame.response) {
                        lastResponse = frame.request
                        lastResponseResult = frame.result
                    }
                    // Runtime frames are applied to the account bound to slot 1.
                    publish(state.withRuntimeFrame(frame, accountIds[1]))
                }
                else -> Unit
            }
        } finally {
            bytes.fill(0)
        }
    }

    // Frames of another generation are dropped, and frames claimed by the number check are handled
    // by updateNumberCheck alone. A failure result on a frame that is not ENDED through FAILED
    // only records the cause, the result and the call error.
    private fun consumeCall(frame: SipCallFrame) {
        if (frame.generation != generation) return
        if (
            numberCheck?.consumeDesktopFrame(frame, state.numberCheck?.inProgress == true) == true
        ) {
            updateNumberCheck()
            return
        }
        if (frame.result != 0 && frame.state !in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED) {
            publish(state.copy(callCause = frame.cause, callResult = frame.result, error = "desktop_error_call"))
            return
        }

        // The known call keeps its account. For any other call, native code is asked for the slot,
        // which is mapped through accountIds and may give null.
        val account = if (frame.callId == state.callId) {
            state.accountId
        } else {
            accountIds[native().nativeRuntimeCallAccount(handle, frame.callId)]
        }
        // A new incoming call first passes the admission decision, which may ask for caller
        // identity, reject the call with a summary, and hold back projection. A restricted
        // caller's number is left out of the summary.
        if (
            frame.direction == SipCallFrame.DIRECTION_INCOMING &&
            frame.callId != state.callId
        ) {
            val decision = admission.call(
                frame = frame,
                accountId = account,
                policy = account?.let { policies[it] } ?: DesktopIncomingPolicy(),
                otherCall = state.inCall,
            )
            if (decision.requestIdentity) control(CALL_CALLER_ID, frame.callId)
            if (decision.reject) {
                control(CALL_REJECT, frame.callId)
                val identity = admission.identity(frame.generation, frame.callId)
                try {
                    onEnded(
                        CallSummary(
                            caller = identity?.displayName.orEmpty(),
                            incoming = true,
                            startedAtMillis = System.currentTimeMillis(),
                            durationSeconds = 0,
                            answered = false,
                            accountId = account,
                            reason = decision.reason,
                            number = identity?.takeUnless {
                                it.restricted || frame.flags and SipCallFrame.FLAG_CALLER_ID_RESTRICTED != 0
                            }?.user,
                        ),
                    )
                } catch (_: Exception) {
                }
            }
            if (!decision.admit) return
        }
        // Calls that reach this point are shown in the state together with any identity admission
        // has stored for them.
        projectCall(frame, account, admission.identity(frame.generation, frame.callId))
    }

    // The slot comes from the identity frame when it is in 1..10, and from native code otherwise.
    // A busy-refused identity is offered to the number check first, then summarized once as
    // BLOCKED or BUSY.
    private fun consumeIdentity(identity: SipCallerIdFrame) {
        if (identity.generation != generation) return
        val slot = identity.nativeAccountSlot?.takeIf { it in 1..10 }
            ?: native().nativeRuntimeCallAccount(handle, identity.callId)
        val account = accountIds[slot]
        val activeCheck = numberCheck
        if (identity.isBusyRejected) {
            val busyUser = activeCheck?.identityUser(identity.identity, identity.restricted)
            if (activeCheck?.incomingBusy(
                    account.orEmpty(), identity.generation, busyUser, elapsedMillis(),
                    identity.identity?.toNumber,
                ) == true
            ) {
                updateNumberCheck()
                return
            }
            // An identity guarded by an active number check is dropped without a summary.
            if (activeCheck?.guardsIncoming(
                    account.orEmpty(), identity.generation, busyUser, elapsedMillis(),
                ) == true
            ) return
            val key = identity.generation to identity.callId
            // The set limits summaries to one per (generation, callId). Past 128 entries the
            // oldest keys are dropped, so very old calls could be summarized again.
            if (account != null && summarizedRejected.add(key)) {
                while (summarizedRejected.size > 128) summarizedRejected.remove(summarizedRejected.first())
                val blocking = policies[account]?.blocking
                val reason = if (blocking?.blocks(identity.user, identity.restricted) == true) {
                    "BLOCKED"
                } else {
                    "BUSY"
                }
                try {
                    onEnded(
                        CallSummary(
                            caller = identity.displayName.orEmpty(),
                            incoming = true,
                            startedAtMillis = System.currentTimeMillis(),
                            durationSeconds = 0,
                            answered = false,
                            accountId = account,
                            reason = reason,
                            number = identity.user.takeUnless { identity.restricted },
                        ),
                    )
                } catch (_: Exception) {
                }
            }
            return
        }
        // When admission returns a call frame for this identity, a number-check guard can still
        // reject that call. Otherwise the frame goes through consumeCall again.
        admission.acceptIdentity(identity)?.let {
            if (activeCheck?.guardsIncoming(
                    account.orEmpty(),
                    generation,
                    activeCheck.identityUser(identity.identity, identity.restricted),
                    elapsedMillis(),
                ) == true
            ) {
                admission.reject(identity.generation, identity.callId)
                control(CALL_REJECT, identity.callId)
                return
            }
            consumeCall(it)
        } ?: run {
            // A later identity only updates the current call, only when it is successful, and, for
            // a transferred call, only to fill in a missing number.
            if (
                identity.callId != state.callId ||
                !identity.isSuccessful ||
                state.transferredOperationId != null &&
                !(state.callerNumber == null && identity.user != null)
            ) return
            // Once either the state or the identity marks the caller restricted, the caller stays
            // hidden, showing the private-number text and no number.
            val restricted = identity.restricted || state.restricted
            publish(
                state.copy(
                    caller = if (restricted) {
                        ProductText.get("pr_private_number")
                    } else {
                        identity.displayName.orEmpty()
                    },
                    callerNumber = identity.user.takeUnless { restricted },
                    restricted = restricted,
                    ddiNumber = identity.identity?.toNumber,
                ),
            )
        }
    }

    // A non-zero callId different from the current one starts a new call, which resets start time,
    // summary guard, transfer data and historyId. Caller data from identity is applied only to new
    // incoming calls, and a transferred call keeps its direction.
    private fun projectCall(frame: SipCallFrame, account: String?, identity: SipCallerIdFrame?) {
        val newCall = frame.callId != 0L && frame.callId != state.callId
        if (newCall) {
            startedAtMillis = System.currentTimeMillis()
            summarizedCallId = 0
        }
        val connectedAt = if (newCall) null else state.connectedAtMillis
        val incoming = if (newCall || state.transferredOperationId == null) {
            frame.direction == SipCallFrame.DIRECTION_INCOMING
        } else {
            state.incoming
        }
        val restricted = identity?.restricted == true || frame.flags and SipCallFrame.FLAG_CALLER_ID_RESTRICTED != 0
        publish(
            state.copy(
                callState = frame.state,
                callCause = frame.cause,
                callResult = desktopCallResultCode(frame),
                callId = frame.callId,
                caller = if (newCall && incoming) {
                    if (restricted) ProductText.get("pr_private_number") else identity?.displayName.orEmpty()
                } else state.caller,
                incoming = incoming,
                muted = frame.flags and SipCallFrame.FLAG_MUTED != 0,
                error = state.errorForCall(frame),
                connectedAtMillis = connectedAt ?: if (frame.state == SipCallFrame.STATE_ACTIVE) {
                    System.currentTimeMillis()
                } else null,
                accountId = account ?: state.accountId,
                callerNumber = if (newCall && incoming) {
                    identity?.user.takeUnless { restricted }
                } else {
                    state.callerNumber
                },
                restricted = if (newCall && incoming) restricted else state.restricted,
                ddiNumber = if (newCall && incoming) {
                    identity?.identity?.toNumber
                } else {
                    state.ddiNumber
                },
                transferredOperationId = if (newCall) null else state.transferredOperationId,
                transferredBy = if (newCall) null else state.transferredBy,
                cityRoute = frame.flags and SipCallFrame.FLAG_CITY_ROUTE != 0,
                historyId = if (newCall) UUID.randomUUID().toString() else state.historyId,
                historyStartedAtMillis = startedAtMillis,
            ),
        )
        // Each ended or failed call is summarized once. Example: connected at 10_000 and ended at
        // 75_500 gives 65 seconds. After the summary, the caller identity is forgotten natively
        // and a pending waiting-call answer goes ahead.
        if (frame.state in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED && frame.callId != 0L && summarizedCallId != frame.callId) {
            finishRecording()
            summarizedCallId = frame.callId
            val now = System.currentTimeMillis()
            try {
                onEnded(
                    CallSummary(
                        caller = state.caller,
                        incoming = state.incoming,
                        startedAtMillis = startedAtMillis,
                        durationSeconds = state.connectedAtMillis
                            ?.let { ((now - it) / 1000).coerceAtLeast(0) } ?: 0,
                        answered = state.connectedAtMillis != null,
                        accountId = state.accountId,
                        number = state.callerNumber,
                        cityRoute = state.cityRoute,
                        historyId = state.historyId,
                    ),
                )
            } catch (_: Exception) {
            }
            control(CALL_FORGET, frame.callId)
            acceptWaitingAfterEnd()
        }
    }

    // Snapshot bytes are wiped after decoding. A waiting call is only the call of a snapshot in
    // state 1. When the shown waiting call disappears or changes token, it is recorded as promoted
    // if the snapshot is in state 3 with the same token, and as MISSED otherwise.
    private fun refreshWaiting() {
        val bytes = native().nativeWaitingSnapshot() ?: return
        val snapshot = try {
            DesktopNativeSnapshots.waitingSnapshot(bytes, accountIds)
        } finally {
            bytes.fill(0)
        }
        // Elvis binds tighter than !=, so a snapshot whose call belongs to another generation is
        // ignored. A snapshot without a call is treated as current.
        if (snapshot?.call?.generation ?: generation != generation) return
        val waiting = snapshot?.takeIf { it.state == 1 }?.call
        val previous = state.waitingCall
        waiting?.let { waitingHistory.observe(it, System.currentTimeMillis()) }
        if (previous != null && (waiting == null || previous.token != waiting.token)) {
            if (snapshot?.state == 3 && snapshot.call.token == previous.token) {
                waitingHistory.promoted(previous)
            } else {
                summarizeWaiting(previous, "MISSED")
            }
        }
        val activePolicy = waiting?.let { policies[it.accountId] ?: DesktopIncomingPolicy() }
        // A waiting call that is blocked, or whose account does not use NOTIFY, is refused
        // natively once per key, summarized as BLOCKED or BUSY, and removed from the state.
        if (
            waiting != null &&
            (activePolicy!!.blocking.blocks(waiting.number, waiting.restricted) ||
                activePolicy.secondPolicy != SecondCallPolicy.NOTIFY)
        ) {
            val key = waiting.generation to waiting.token
            if (key != rejectedWaiting) {
                check(native().nativeWaitingAction(waiting.generation, waiting.token, false))
                rejectedWaiting = key
                summarizeWaiting(
                    waiting,
                    if (activePolicy.blocking.blocks(waiting.number, waiting.restricted)) {
                        "BLOCKED"
                    } else {
                        "BUSY"
                    },
                )
            }
            waitingAcceptance = null
            waitingPromotion.reset()
            publish(state.copy(waitingCall = null, waitingAnswerInProgress = false))
            return
        }
        // A pending answer is dropped when the snapshot is in state 2 or there is no snapshot.
        if (snapshot?.state == 2 || snapshot == null) waitingAcceptance = null
        val promoted = waitingPromotion.answerTarget(snapshot, generation, state)
        publish(
            state.copy(
                waitingCall = waiting,
                waitingAnswerInProgress = waitingAcceptance != null || waitingPromotion.pending,
            ),
        )
        // The promoted call is accepted only after the state has been published.
        promoted?.let { control(CALL_ACCEPT, it) }
    }

    // Private command codes compared only in control's dispatch.
    private companion object {
        const val CALL_ACCEPT = 9
        const val CALL_REJECT = 10
        const val CALL_HANGUP = 11
        const val CALL_MUTE = 12
        const val CALL_DTMF = 13
        const val CALL_CALLER_ID = 14
        const val CALL_FORGET = 15
    }
}

/**
 * For ended or failed frames, a non-zero endReason wins, then a non-zero storedResult. Example: an
 * ended frame with endReason 0 and storedResult 486 gives 486. Live frames return their result as
 * it is.
 */
internal fun desktopCallResultCode(frame: SipCallFrame): Int =
    when {
        frame.state in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED &&
            frame.endReason != 0 -> frame.endReason
        frame.state in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED &&
            frame.storedResult != 0 -> frame.storedResult
        else -> frame.result
    }

/**
 * Accepts frames of the current generation that belong to the claimed call,
 * or an outgoing call seen while the dial is in progress and no call is bound.
 * Marks the check terminal when the call ends or the dial command fails.
 */
internal fun InternalNumberCheck.consumeDesktopFrame(
    frame: SipCallFrame,
    inProgress: Boolean,
): Boolean {
    if (frame.generation != generation) {
        return false
    }
    // Binds the first outgoing frame that has a call while the dial is in progress and no call is
    // bound yet. Frames of the owned call can mark the check terminal.
    if (ownsCall(frame.generation, frame.callId) ||
        (inProgress && callId == 0L && frame.direction == SipCallFrame.DIRECTION_OUTGOING && frame.hasCall)
    ) {
        bindCall(frame.callId)
        if (frame.state in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED) {
            terminal()
        }
        return true
    }
    // Matches a failed dial response without a call to this check's dial. A requestId of 0 accepts
    // any dial response.
    if (inProgress && !frame.hasCall && frame.kind == SipCallFrame.KIND_RESPONSE &&
        SipCallFrame.isDialOperation(frame.operation) && frame.result < 0 &&
        (requestId == 0L || frame.requestId == requestId)
    ) {
        terminal()
        return true
    }
    return false
}

/**
 * Gives a TRANSFERRED summary only while the state still counts the call as in progress. Once the
 * completed transfer is stored in the state, inCall turns false and this returns null.
 */
internal fun completedDesktopPlatformTransfer(
    current: DesktopCore.State,
    transfer: DesktopAttendedTransfer?,
    generation: Long,
    startedAtMillis: Long,
    now: Long,
): DesktopCore.CallSummary? {
    if (transfer == null || !transfer.platformCompleted || transfer.generation != generation ||
        transfer.callId != current.callId || !current.inCall
    ) {
        return null
    }
    return transferredSummary(current, startedAtMillis, now)
}

/**
 * Duration runs from the connect time and is never negative. Example: connected at 5_000 and now
 * 65_999 gives 60 seconds. An unanswered call gives 0.
 */
private fun transferredSummary(current: DesktopCore.State, startedAtMillis: Long, now: Long) = DesktopCore.CallSummary(
    caller = current.caller,
    incoming = current.incoming,
    startedAtMillis = startedAtMillis,
    durationSeconds = current.connectedAtMillis?.let { connectedAt ->
        ((now - connectedAt) / 1_000L).coerceAtLeast(0L)
    } ?: 0L,
    answered = current.connectedAtMillis != null,
    accountId = current.accountId,
    reason = "TRANSFERRED",
    number = current.callerNumber,
    historyId = current.historyId,
)

/**
 * Works only for a snapshot with direction 2, phase 3 and a positive transfer id that belongs to
 * the current generation and call, and only once per transfer id. The new state restarts connect
 * time and history, and shows the transfer target as the caller.
 */
internal fun projectDesktopReceiverTransfer(
    current: DesktopCore.State,
    transfer: DesktopBlindTransfer,
    generation: Long,
    startedAtMillis: Long,
    now: Long,
): DesktopReceiverTransferProjection? {
    if (transfer.direction != 2 || transfer.phase != 3 || transfer.transferId <= 0 ||
        transfer.generation != generation || transfer.callId != current.callId || !current.inCall ||
        current.transferredOperationId == transfer.transferId
    ) {
        return null
    }
    val target = desktopTransferNumber(transfer.target)
    // The old caller's name, with control and format characters removed and cut to 40 characters,
    // becomes transferredBy. A blank result uses the generic caller text.
    val transferredBy = current.caller.filterNot { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }.take(40)
        .ifBlank { ProductText.get("pr_the_caller") }
    return DesktopReceiverTransferProjection(
        next = current.copy(
            caller = target ?: ProductText.get("pr_unknown_number"),
            incoming = transfer.replacementIncoming,
            connectedAtMillis = now,
            callerNumber = target,
            transferredOperationId = transfer.transferId,
            transferredBy = transferredBy,
            historyId = UUID.randomUUID().toString(),
            historyStartedAtMillis = now,
        ),
        completed = transferredSummary(current, startedAtMillis, now),
    )
}

/**
 * Tries the plain number first, then strips angle brackets and takes the user part of a sip or
 * sips URI, or the number of a tel URI, before normalizing again. Example: <sip:123@host;x=1>
 * gives 123 for normalizing, and other schemes give null.
 */
internal fun desktopTransferNumber(target: String): String? =
    ProductDialNumberPolicy.normalize(target)
        ?: target.trim().removeSurrounding("<", ">").let { uri ->
            when {
                uri.startsWith("sip:", ignoreCase = true) ||
                    uri.startsWith("sips:", ignoreCase = true) ->
                    uri.substringAfter(':').substringBefore('@').substringBefore(';').substringBefore('?')
                uri.startsWith("tel:", ignoreCase = true) ->
                    uri.substringAfter(':').substringBefore(';').substringBefore('?')
                else -> return null
            }.let(ProductDialNumberPolicy::normalize)
        }

/**
 * Accepts only transfer, hold and consult diagnostics of a fixed, known shape
 * and at most 120 characters long.
 */
internal fun safeDesktopTransferDiagnostic(event: String): Boolean =
    if (event.length > 120) {
        false
    } else {
        // Regex.matches needs the whole string to fit one pattern, so extra text anywhere fails.
        // The patterns are compiled again on every call.
        event.matches(Regex("BLIND_TRANSFER direction=[0-2] phase=[0-9] code=[0-9]{1,3}")) ||
            event.matches(Regex(
                "BLIND_REFER reject=(LENGTH|URI_SYNTAX|SCHEME|URI_OPTIONS|PORT|HOST|USER|DIALOG_OR_ORIGIN|STATE|HEADERS)",
            )) ||
            event.matches(Regex(
                "HOLD_MUSIC source=(MELODY|SILENCE|CAPTURE) direct=[TN] reason=(DIRECT|NO_RTP|UNCONFIRMED)",
            )) ||
            event.matches(Regex("CONSULT_PLATFORM stage=LOCAL_AUDIO_STOPPED timeout_s=60")) ||
            event.matches(Regex("CONSULT_PLATFORM stage=TIMEOUT_BYE leg=(CONSULT|ORIGINAL) timeout_s=60"))
    }

/**
 * Registration diagnostics are restricted to fixed finite codes/states.  The
 * helper is exact-shape: no nonce, realm, URI, reason text, address, header,
 * transport or account field can pass through it.
 */
internal fun safeDesktopRegistrationDiagnostic(event: String): Boolean =
    event.length < 320 && event.matches(Regex(
        "REGISTER_FAILURE code=-?[0-9]{1,3} prior=[TN] challenges=[0-9]{1,10} credentials=[TN] stale=(T|N|NONE|OTHER) nonce_changed=[TN] algorithm=(NONE|MD5|MD5_SESS|SHA256|SHA256_SESS|SHA512_256|OTHER) qop=(NONE|AUTH|AUTH_INT|BOTH|OTHER) start_step=(REGISTER|CONF|BARESIP_INIT|MODULES|MEDIA|UA_INIT|SIPSESS|BEVENT|UA_ALLOC|ACCOUNT|UA_UPDATE|UA_REGISTER) errno=-?[0-9]{1,10} success_age_ms=(-1|[0-9]{1,19})",
    ))
