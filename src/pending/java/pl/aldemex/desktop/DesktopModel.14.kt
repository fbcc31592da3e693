package pl.aldemex.desktop

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import javax.swing.Timer
import pl.aldemex.sip.product.CallNoteLimitException
import pl.aldemex.sip.product.ProductUserMessages

@Suppress("TooManyFunctions")
class DesktopModel(private val enableRinger: Boolean = false) : AutoCloseable {
    private var messageRevision = 0L
    private var messageFromCall: Boolean = false
    private var recoveryTimer: Timer? = null
    private var connectionDesired = false
    private val accountRecoveryTimers: MutableMap<String, Timer> = HashMap()
    private var dialCooldownTimer: Timer? = null
    private var pendingDialPreviousCallId = 0L
    private var localEndRequested = false
    private var connectAfterSave: String? = null
    private var discoveryService: DiscoveryPlatform? = null
    private val transcriptReader: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "transcription-status").apply { isDaemon = true }
        }
    @Volatile private var transcriptionAccounts: List<DesktopAccount> = accounts.toList()
    @Volatile private var transcriptionHistory: List<DesktopHistoryEntry> = emptyList()
    @Volatile private var transcriptionRecordings: List<DesktopRecording> = emptyList()
    @Volatile private var transcriptionCanRun = false
    private var completedTranscriptions: Set<String> = emptySet()
    private val player: DesktopPlayback =
        createPlayback { id, success -> onPlayerFinished(this, id, success) }
    private var recordingStarting = false
    private var automaticRecordingCall: Pair<Long, Long>? = null
    private val diagnostics = DesktopDiagnostics(DesktopPlatforms.current.diagnosticStore)
    private val ringer: RingerPlatform = if (enableRinger) DesktopRinger() else DesktopNoRinger()
    private val audioLock = Any()
    private var liveEcho: EchoSession? = null
    private val retiredEcho = mutableListOf<EchoSession>()
    private val audioWorker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "desktop-audio").apply { isDaemon = true }
        }
    private var core: DesktopCalls? = null
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "desktop-io").apply { isDaemon = true }
    }
    private var pendingWork = 0

    @Volatile
    private var closed = false

    // Runs the action on the IO thread, keeping the busy flag and reporting failures as messages.
    private fun work(action: () -> Unit) {
        // After close the IO executor is shut down, so new work is ignored instead of being
        // submitted to it.
        if (closed) return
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
                ui {
                    // Clears the message only if the action succeeded and nothing set a new
                    // message while it ran. A revision bump during the action means a newer
                    // message must stay visible.
                    if (succeeded && messageRevision == previousMessageRevision) {
                        message = null
                    }
                    // The counter and the busy flag change only on the UI thread; work()
                    // increments on the caller's thread before queuing, so work must be started
                    // from the UI thread.
                    pendingWork -= 1
                    busy = pendingWork > 0
                    if (!busy) {
                        // A connect deferred by a save runs only once every queued IO action has
                        // finished. The id is cleared first, so it fires at most once; an id with
                        // no matching account is dropped.
                        val id = connectAfterSave.also { connectAfterSave = null }
                        accounts.firstOrNull { it.id == id }?.let { account ->
                            connect(account)
                        }
                    }
                }
            }
        }
    }

    private fun ui(action: () -> Unit) {
        SwingUtilities.invokeLater {
            // Callbacks queued before close may still arrive; the check keeps them from touching
            // the state of a closed model.
            if (!closed) action()
        }
    }

    /**
     * Synchronized and guarded by the closed flag, so a second or concurrent call returns without
     * releasing anything twice.
     */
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
        // The IO executor is drained after the core closes, so queued diagnostics and actions can
        // finish. The wait is bounded at 15 seconds, so close never blocks indefinitely.
        io.shutdown()
        io.awaitTermination(15, TimeUnit.SECONDS)
        // Echo sessions are released under audioLock after the audio worker is stopped. Each close
        // is wrapped so that one failing session does not keep the rest open.
        synchronized(audioLock) {
            retireMicrophone()
            runCatching { liveEcho?.close() }
            liveEcho = null
            retiredEcho.forEach { echo -> runCatching { echo.close() } }
            retiredEcho.clear()
        }
    }

    companion object {
        private fun createPlayback(callback: (String, Boolean) -> Unit): DesktopPlayback =
            DesktopPlatforms.current.audio.playback(callback)

        /**
         * Runs on the transcription thread. It reads only the volatile snapshots, never the
         * UI-owned lists, and an unknown recording id is refused.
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
                // Transcripts are reloaded only when the set of completed job ids changes, not on
                // every progress snapshot.
                if (completed != model.completedTranscriptions) {
                    model.completedTranscriptions = completed
                    model.refreshTranscripts()
                }
            }
        }

        private fun onPlayerFinished(model: DesktopModel, id: String, success: Boolean) {
            model.ui {
                // A finish event for a recording that is no longer the current one is ignored, so
                // a stale callback cannot clear or fail a newer playback.
                if (model.playingRecording == id) {
                    model.playingRecording = null
                    if (!success) {
                        model.message = model.text.get("pr_could_not_play_the_recording")
                    }
                }
            }
        }

        private fun onNativeEvent(model: DesktopModel, event: String) {
            // Only events that pass the diagnostic filter are recorded. Both the submit and the
            // write are wrapped, so a shut-down executor or a store failure is swallowed.
            if (!safeDesktopRegistrationDiagnostic(event)) return
            runCatching {
                model.io.execute {
                    runCatching { model.diagnostics.recordRegistrationFailure(event) }
                }
            }
        }

        @Suppress("CognitiveComplexMethod", "LongMethod", "ReleaseBuildOptimizedBranches")
        private fun onCallState(model: DesktopModel, state: DesktopCore.State) {
            model.ui {
                val previous = model.call
                model.call = state
                // Transcription is allowed only while there is no call and no answer in progress;
                // the service is notified only when one of those two flags changes.
                model.transcriptionCanRun = !state.inCall && !state.waitingAnswerInProgress
                if (previous.inCall != state.inCall ||
                    previous.waitingAnswerInProgress != state.waitingAnswerInProgress
                ) {
                    model.transcriptionService.optionsChanged()
                }
                if (state.callId != previous.callId || !state.inCall) model.dtmfDigits = ""
                // An explicit call result wins. A call error or call state 9 without one is
                // reported as 503, and otherwise 0 is used.
                val callCode = if (state.callResult != 0) {
                    state.callResult
                } else if (state.error == "desktop_error_call" || state.callState == 9) {
                    503
                } else {
                    0
                }
                // A call counts as answered if it is connected now, or if the same call id was
                // connected in the previous state.
                val answered = state.connectedAtMillis != null ||
                    state.callId == previous.callId && previous.connectedAtMillis != null
                if (state.inCall && !previous.inCall) {
                    model.stopPlayback()
                    model.number = ""
                    model.accountChoicePending = false
                    model.localEndRequested = false
                }
                // A failure is fresh only when an error is present and the error, call result or
                // registration failure code changed. This keeps repeated states from re-firing.
                val freshFailure = state.error != null && (
                    state.error != previous.error || state.callResult != previous.callResult ||
                        state.registrationFailureCode != previous.registrationFailureCode
                    )
                if (!state.inCall) {
                    // When no call is active, a pending dial is cleared by call state 8 or 9 for a
                    // call other than the one active when dialing started, or by a fresh failure.
                    if (state.callState in 8..9 && state.callId != model.pendingDialPreviousCallId ||
                        freshFailure
                    ) {
                        model.dialPending = false
                    }
                } else {
                    model.dialPending = false
                }
                // Call audio is released after a fresh failure or lost readiness, but not while an
                // answer is still in progress.
                if (!state.inCall && !state.waitingAnswerInProgress &&
                    (freshFailure || previous.ready && !state.ready)
                ) {
                    model.dialPending = false
                    model.releaseCallAudio()
                }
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
                    // Marks the message as owned by the call, so the next call or a later state
                    // may replace or clear it.
                    model.messageFromCall = model.message != null
                    if (!state.waitingAnswerInProgress) model.releaseCallAudio()
                }
                // A transfer result that arrives after the call ended replaces the end-of-call
                // notice for the same call id.
                if (!state.inCall && model.messageFromCall && state.callId == previous.callId) {
                    model.desktopTransferCompletion(state)?.let {
                        model.message = it
                        model.messageFromCall = true
                    }
                }
                if (model.messageFromCall && state.inCall &&
                    (!previous.inCall || state.callId != previous.callId)
                ) {
                    model.message = null
                }
                if (model.enableRinger) {
                    model.ringer.update(state.callState == 1, state.callId, model.settings)
                }
                val diagnosticEnabled = model.settings.diagnosticLog
                // The settings flag is read on the UI thread before handing off, so the IO thread
                // does not read settings itself.
                model.io.execute {
                    runCatching { model.diagnostics.record(previous, state, diagnosticEnabled) }
                }
                state.accountId?.let { model.connectedAccountId = it }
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
                    model.messageFromCall = state.error == "desktop_error_call"
                } else if (state.error == null && state.inCall && model.messageFromCall &&
                    (state.callId != previous.callId || !previous.inCall || state.callState == 6)
                ) {
                    model.message = null
                }
                // A registration error is cleared once a later state shows the account registered
                // with no error.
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
                // Automatic recording starts once per call id and transfer operation pair when
                // call state 6 is reached. The pair is reset when the call ends, so a transfer or
                // a new call can start it again.
                if (state.inCall && state.callState == 6 && model.settings.automaticRecording &&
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
