/*
 * Adapts Windows audio, reported as the "wasapi" backend, to the AudioPlatform contract. Every
 * native call arrives as an injected lambda: the defaults go to the native bridge, and callers can
 * pass replacements. Device enumeration parses tab-separated native lines into separate input and
 * output lists. Input selection treats a blank name or "default" as the system default device,
 * matched by name. Microphone volume, level metering, ringing, mic testing and playback are handed
 * to Windows helper classes, and each call builds a fresh microphone API from its factory.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.bridge.NativeSipBridge

internal class WindowsAudioPlatform(
    private val enumerate: () -> Array<String> = { NativeSipBridge().nativeDesktopAudioDeviceList() },
    private val echo: (Boolean) -> Int = { v -> NativeSipBridge().nativeDesktopEchoCancellation(v) },
    private val defaultInput: () -> String = { NativeSipBridge().nativeDesktopDefaultAudioDevice(true) },
    private val microphone: () -> WindowsMicrophoneApi = { WindowsMicrophoneNativeApi() },
    private val ringOutputs: (DesktopSettings) -> List<String> = {
        WindowsAudioNative.ringOutputs(it.ringDevice, it.ringAlsoSpeaker).toList()
    },
    private val accessDenied: (String) -> Boolean = { WindowsAudioNative.captureAccessDenied(it) },
    private val openPrivacySettings: () -> Unit = { }
) : AudioPlatform {
    override val backend = "wasapi"

    // Any exception, from the native list or from a rejected line in parseDevices, gives null
    // instead of propagating.
    override fun devices() = runCatching { parseDevices(enumerate()) }.getOrNull()
    override fun inputAvailable(inputs: List<AudioDevice>, selected: String) =
        if (selected.isNotBlank() && selected != "default") {
            inputs.any { it.name == selected }
        } else {
            inputs.isNotEmpty()
        }
    override fun resolveInput(inputs: List<AudioDevice>, selected: String): String? {
        // An explicit name that is missing gives null; it never falls back to the default device.
        if (selected.isNotBlank() && selected != "default") return inputs.firstOrNull { it.name == selected }?.name
        if (inputs.isEmpty()) return null
        // The native default id must match a parsed name, or null is returned; with inputs ["Mic
        // A"] and a default of "Mic B", the result is null.
        val id = defaultInput()
        return inputs.firstOrNull { it.name == id }?.name
    }

    override fun route(input: String, output: String) = Unit
    override fun echoDefault(input: String, output: String) = true

    override fun openEcho(enabled: Boolean, input: String, output: String): EchoSession? {
        // The native toggle runs before the enabled check, so a nonzero status throws even when
        // disabling.
        if (echo(enabled) != 0) {
            throw DesktopEchoCancellation.Unavailable(
                IllegalStateException("Windows echo cancellation unavailable")
            )
        }
        if (!enabled) return null
        // This session owns nothing native, so close has nothing to release.
        return object : EchoSession {
            override val inputDevice = input
            override val outputDevice = output
            override fun close() = Unit
        }
    }

    override fun ringer(failure: () -> Unit): RingerPlatform = WindowsRinger(failure, outputs = ringOutputs)
    override fun microphoneTest(level: (Float) -> Unit, failed: (String) -> Unit): MicrophoneTestPlatform =
        WindowsMicrophoneTest(level, failed, accessDenied = ::microphoneAccessDenied)
    override fun microphoneAccessDenied(input: String) = accessDenied(input)
    override fun openMicrophonePrivacySettings() = openPrivacySettings()
    // The input name is first resolved to an endpoint, which is then read or set.
    override fun microphoneVolume(input: String) = microphone().let { it.read(it.resolve(input)).percent }
    override fun setMicrophoneVolume(input: String, percent: Int) = microphone().let { it.manual(it.resolve(input), percent) }
    override fun microphoneLevel(input: String, suspended: () -> Boolean, failed: () -> Unit): AutoCloseable {
        val api = microphone()
        val endpoint = api.resolve(input)
        return DesktopMicrophoneLevel.open(
            WindowsMicrophoneGainLease(endpoint, api),
            { api.capture(endpoint) }, suspended, failed
        )
    }
    override fun microphoneInUse() = WindowsCaptureActivity.active()
    override fun playback(finished: (String, Boolean) -> Unit): DesktopPlayback =
        WindowsRecordingPlayer(finished)

    companion object {
        internal fun parseDevices(lines: Array<String>): Pair<List<AudioDevice>, List<AudioDevice>> {
            // A failed require throws IllegalArgumentException, which devices() turns into null.
            require(lines.size <= 256)
            val inputs = mutableListOf<AudioDevice>()
            val outputs = mutableListOf<AudioDevice>()
            for (line in lines) {
                // With limit 3, the label field keeps any further tabs intact.
                val fields = line.split('\t', limit = 3)
                // Each line needs three fields and a nonblank name under 512 bytes when encoded,
                // and no field may contain NUL, CR or LF; "input\tMic" fails because it has only
                // two fields.
                require(
                    fields.size == 3 && fields[1].isNotBlank() &&
                        fields[1].toByteArray().size < 512 &&
                        fields.all { '\u0000' !in it && '\r' !in it && '\n' !in it }
                )
                val target = when (fields[0]) {
                    "input" -> inputs
                    "output" -> outputs
                    else -> error("Invalid endpoint kind")
                }
                // Names must be unique within one kind, but the same name may appear as both an
                // input and an output.
                require(target.none { it.name == fields[1] })
                // A blank label falls back to the name, so "input\tMic\t" becomes
                // AudioDevice("Mic", "Mic").
                target += AudioDevice(fields[1], fields[2].ifBlank { fields[1] })
            }
            return inputs to outputs
        }
    }
}
