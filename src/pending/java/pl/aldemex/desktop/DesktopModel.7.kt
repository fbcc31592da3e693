package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import javax.swing.Timer

class DesktopModel : AutoCloseable {
    private val store: DesktopStore
    private val wavMode: Boolean
    private var dialBlockedUntilNanos = 0L
    private var dialCooldownTimer: Timer? = null
    private var localEndRequested = false
    private val audio: AudioPlatform
    private val audioLock = Any()

    private var core: DesktopCalls? = null

    private val diagnostics: DesktopDiagnostics

    private var liveEcho: EchoSession? = null
    private var liveMicrophone: AutoCloseable? = null
    private var callInputDevice: String? = null
    private val retiredEcho = mutableListOf<EchoSession>()
    private var locallyRejected = false

    @Volatile private var routeSettings: DesktopSettings? = null
    @Volatile private var closed = false

    fun setMicrophoneVolume(percent: Int) {
        if (wavMode || busy || call.inCall || percent !in 0..100) return
        work {
            synchronized(audioLock) {
                // Conditions are checked again under the lock because a call or microphone may
                // have started after the check on the calling thread.
                if (closed || call.inCall || liveMicrophone != null) {
                    return@synchronized
                }
                val found = audio.devices()
                val capture = found?.first
                // A missing device list and an unresolvable input are reported as separate errors.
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
            synchronized(audioLock) {
                val stored = store.loadSettings()
                val previous = stored.copy(inputDevice = input, outputDevice = output)
                // Capture is needed whenever a microphone is held, echo is live, a call is past
                // state 1, or an answer is in progress. It decides whether a missing input aborts
                // and whether echo cancellation opens.
                val capture = callInputDevice != null || liveEcho != null || call.inCall && call.callState != 1 || call.waitingAnswerInProgress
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
                val nextEcho = audio.openEcho(
                    previous.echoCancellation && capture,
                    resolvedInput ?: input,
                    output,
                )
                // On success these steps switch the core, the platform route and the saved
                // settings in that order. Any exception falls through to the rollback below.
                try {
                    core?.setAudioDevices(
                        nextEcho?.inputDevice ?: resolvedInput ?: input,
                        nextEcho?.outputDevice ?: output,
                    )
                    audio.route(
                        (nextEcho?.inputDevice ?: resolvedInput ?: input),
                        (nextEcho?.outputDevice ?: output),
                    )
                    store.saveSettings(previous)
                } catch (error: Exception) {
                    // Roll back to the last working route; if that fails as well, end the call.
                    val last = routeSettings ?: settings
                    // Rollback prefers the devices of the echo session still in liveEcho, because
                    // its device names are what the core last used. If the old route cannot be
                    // restored, the call is hung up rather than left on a half-applied route.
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
                        // An echo session whose close throws is kept in retiredEcho instead of
                        // being dropped.
                        runCatching {
                            nextEcho?.close()
                        }.onFailure { retiredEcho += nextEcho ?: return@onFailure }
                    }.onFailure {
                        core?.hangup()
                        nextEcho?.let { retiredEcho += it }
                    }
                    // The original error is rethrown after rollback, so liveEcho, routeSettings
                    // and the shown settings stay on the old route.
                    throw error
                }
                // The new echo session is published before the old one is closed. A failed close
                // never leaves liveEcho empty.
                val previousEcho = liveEcho
                liveEcho = nextEcho
                routeSettings = previous
                runCatching {
                    previousEcho?.close()
                }.onFailure { retiredEcho += previousEcho ?: return@onFailure }
                // The microphone is reopened only when capturing and the input resolved. Otherwise
                // the current one is left alone.
                if (capture && resolvedInput != null) {
                    retireMicrophone()
                    callInputDevice = resolvedInput
                    prepareMicrophone(previous, resolvedInput)
                }
                val volume = resolvedInput?.let {
                    runCatching {
                        audio.microphoneVolume(it)
                    }.getOrNull()
                }
                ui {
                    settings = previous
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
            // CREATE_NEW makes the export fail instead of overwriting an existing file. The
            // owner-only mode applies only to the file being created.
            DesktopPrivateFiles.open(
                path,
                setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            ).use { channel ->
                val encoded = ByteBuffer.wrap(bundle.toByteArray(Charsets.UTF_8))
                // A channel write may consume only part of the buffer, so writing repeats until
                // nothing remains.
                while (encoded.hasRemaining()) channel.write(encoded)
                // The data and metadata are forced to disk before the channel closes.
                channel.force(true)
            }
    }

    fun answer() {
        if (call.callState == 1 && !busy) {
            // The call id is captured here so the deferred answer is skipped if that call ended or
            // another one arrived first.
            val incoming = call.callId
            locallyRejected = false
            work { withCallAudio({ call.callState == 1 && call.callId == incoming }, { core?.answer() }) }
        }
    }

    fun hangup() {
        if (!call.inCall) return
        // Ending a call while it is in state 1 is recorded as a local rejection.
        locallyRejected = call.callState == 1
        localEndRequested = true
        core?.hangup()
    }

    // Blocks dialing for one second after a call ends.
    private fun blockDialAfterCall() {
        // The deadline uses nanoTime, so wall-clock changes cannot shorten or extend the block.
        dialBlockedUntilNanos = System.nanoTime() + 1_000_000_000L
        dialCoolingDown = true
        // The previous timer is stopped so that an earlier cooldown cannot clear the flag before
        // this one's second is up.
        dialCooldownTimer?.stop()
        dialCooldownTimer = Timer(1_000) { dialCoolingDown = false }.apply {
            isRepeats = false
            start()
        }
    }

}
