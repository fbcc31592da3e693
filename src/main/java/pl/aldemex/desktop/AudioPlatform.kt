package pl.aldemex.desktop

/**
 * Platform-specific access to audio devices, routing, echo tests, ringing,
 * microphone level and playback.
 */
interface AudioPlatform {
    /** The name of the native audio backend. */
    val backend: String

    /**
     * The two device lists, or null when they could not be read.
     */
    fun devices(): Pair<List<AudioDevice>, List<AudioDevice>>?

    /**
     * The input device to use for [selected], or null when there is none.
     */
    fun resolveInput(inputs: List<AudioDevice>, selected: String): String?

    /**
     * Whether the [selected] input can still be opened.
     */
    fun inputAvailable(inputs: List<AudioDevice>, selected: String): Boolean

    /** Send call audio through the chosen input and output. */
    fun route(input: String, output: String)

    /**
     * Reports whether an echo test would run on the default devices for this input and output
     * pair.
     */
    fun echoDefault(input: String, output: String): Boolean

    /**
     * Open an echo test on the chosen input and output.
     */
    fun openEcho(enabled: Boolean, input: String, output: String): EchoSession?

    /** This operating system's ringer. */
    fun ringer(failure: () -> Unit): RingerPlatform

    /**
     * Starts a microphone test that reports each level to level and reports a failure message to
     * failed.
     */
    fun microphoneTest(level: (Float) -> Unit, failed: (String) -> Unit): MicrophoneTestPlatform

    /**
     * True when the operating system denies access to the microphone.
     */
    fun microphoneAccessDenied(input: String): Boolean = false

    /** Take the user to the operating system page that owns microphone consent. */
    fun openMicrophonePrivacySettings() {}

    /** Microphone volume in percent. */
    fun microphoneVolume(input: String): Int

    /** Set the microphone volume and return what was actually applied. */
    fun setMicrophoneVolume(input: String, percent: Int): Int

    /**
     * Watch a microphone's level until the returned handle is closed.
     */
    fun microphoneLevel(
        input: String,
        suspended: () -> Boolean,
        failed: () -> Unit,
    ): AutoCloseable

    /**
     * Whether any program is using the microphone right now, or null when
     * unknown.
     */
    fun microphoneInUse(): Boolean?

    /** A playback whose end is reported to [finished]. */
    fun playback(finished: (String, Boolean) -> Unit): DesktopPlayback
}
