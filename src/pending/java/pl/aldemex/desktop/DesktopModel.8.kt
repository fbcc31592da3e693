package pl.aldemex.desktop

import java.util.concurrent.Executors

internal class DesktopModel(
    private val store: DesktopStore,
    private val coreFactory: ((onState: (DesktopCore.State) -> Unit, onCallEnded: (DesktopCore.CallSummary) -> Unit) -> DesktopCalls)?,
    private val wavMode: Boolean,
    private val audio: AudioPlatform = SystemAudioPlatform(),
) : AutoCloseable {
    private val audioLock = Any()
    private val retiredMicrophones = mutableListOf<AutoCloseable>()
    private val retiredEcho = mutableListOf<EchoSession>()
    private var liveEcho: EchoSession? = null
    private var liveMicrophone: AutoCloseable? = null
    private var callInputDevice: String? = null

    @Volatile private var audioReleaseRequested = false
    private val audioWorker = Executors.newSingleThreadScheduledExecutor { Thread(it, "desktop-audio").apply { isDaemon = true } }
    /** Settings used to route call audio; when unset, [settings] applies. */
    @Volatile private var routeSettings: DesktopSettings? = null

    private var core: DesktopCalls? = null
    private val io = Executors.newSingleThreadExecutor { Thread(it, "desktop-io").apply { isDaemon = true } }
    @Volatile private var closed = false

    /**
     * Actions posted after close are dropped.
     */
    private fun ui(action: () -> Unit) = runOnUi { if (!closed) action() }

    private fun work(action: () -> Unit) {
        // Exceptions from background work are discarded here.
        if (!closed) io.execute { runCatching { action() } }
    }

    private fun withCallAudio(canStart: () -> Boolean = { true }, action: () -> Unit) {
        if (closed || !canStart()) return
        // In WAV mode or with an injected core, no device is opened or routed here, and the action
        // runs once the start condition still holds.
        if (wavMode || coreFactory != null) {
            if (canStart()) action()
            return
        }
        synchronized(audioLock) {
            // The state is checked again after the lock is taken, because a close or a call change
            // can happen while this thread waits for the lock.
            if (closed || !canStart()) return
            val policy = routeSettings ?: settings
            val micPolicy = callInputDevice ?: policy.inputDevice
            val denied = audio.microphoneAccessDenied(micPolicy)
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
            val selectedInput = if (catalog == null) {
                ui { message = text["desktop_audio_devices_unavailable"] }
                return
            } else try {
                // During a call the input already in use is kept only if the catalog still lists
                // it. If it has gone, the result is null and the missing or unavailable message is
                // shown; the policy device is not used in its place.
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
            // This is captured before the call input is assigned, so a rollback clears only an
            // input chosen by this attempt and keeps one from an earlier start.
            val startedUsingDefaultInput = callInputDevice == null
            try {
                // An echo session that is already live is reused; a new one is opened only when
                // none exists.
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
                audioReleaseRequested = false
                action()
                committed = true
            } finally {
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
        // Only one level meter is kept per call; it is skipped when disabled or when audio is not
        // routed here.
        if (!policy.automaticMicrophoneLevel || liveMicrophone != null || wavMode || coreFactory != null) return
        retryMicrophoneCleanup()
        // While an earlier meter still fails to close, no new one is opened, so two never hold the
        // input at once.
        if (retiredMicrophones.isNotEmpty()) {
            microphoneLevelFailed()
            return
        }
        try {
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

    private fun retireMicrophone() {
        liveMicrophone?.let(retiredMicrophones::add)
        liveMicrophone = null
        retryMicrophoneCleanup()
    }

    private fun retryMicrophoneCleanup() {
        val pending = retiredMicrophones.iterator()
        while (pending.hasNext()) {
            // Closed entries are removed; ones that fail stay queued and show the level warning
            // again.
            runCatching { pending.next().close() }
                .onSuccess { pending.remove() }
                .onFailure { microphoneLevelFailed() }
        }
    }

    private fun releaseCallAudio() {
        if (wavMode || coreFactory != null || closed) return
        // The flag is set before the task is queued. A call start clears it, so a release queued
        // earlier does not drop the new call's devices.
        audioReleaseRequested = true
        audioWorker.execute { releaseIdleCallAudio() }
    }

    private fun releaseIdleCallAudio() {
        synchronized(audioLock) {
            // Nothing is released while a call, an answer or a dial is in progress; retired
            // resources wait for the next release.
            if (call.inCall || call.waitingAnswerInProgress || dialPending) return
            if (audioReleaseRequested) {
                val policy = routeSettings ?: settings
                runCatching { core?.setAudioDevices(policy.inputDevice, policy.outputDevice) }
                liveEcho?.let(retiredEcho::add)
                liveEcho = null
                retireMicrophone()
                callInputDevice = null
                audioReleaseRequested = false
            }
            val pending = retiredEcho.iterator()
            while (pending.hasNext()) {
                runCatching { pending.next().close() }.onSuccess { pending.remove() }
            }
            retryMicrophoneCleanup()
        }
    }

    fun dismissTrayHint() = saveSettings(settings.copy(trayHint = true))

    fun mute(muted: Boolean) { core?.setMuted(muted) }
    fun dtmf(symbol: Char) {
        // Tones are sent only in call state 6 and only for keypad symbols. The echo string keeps
        // the last 64 digits.
        if (call.callState != 6 || symbol !in "0123456789*#" || core == null) return
        core?.dtmf(symbol)
        dtmfDigits = (dtmfDigits + symbol).takeLast(64)
    }

    /**
     * By default every entry not yet seen is marked.
     */
    fun markHistorySeen(ids: Set<String> = history.filterNot { it.seen }.map { it.id }.toSet()) {
        if (ids.isEmpty()) return
        history = history.map { if (it.id in ids) it.copy(seen = true) else it }
        if (latestMissed?.id in ids) latestMissed = null
        // The list is updated first and saved on the IO thread. A failed save only shows a message
        // and does not undo the change.
        io.execute {
            try {
                store.markHistorySeen(ids)
            } catch (_: Exception) {
                ui { message = text["ac_save_list_failed"] }
            }
        }
    }

    fun openMissedHistory() { historyRequest++ }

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
    internal fun showSuccess(key: String) { message = text[key]; messageIsSuccess = true }

    fun setDefault(accountId: String) = work { store.setDefaultAccount(accountId); ui { defaultAccountId = accountId } }

}
