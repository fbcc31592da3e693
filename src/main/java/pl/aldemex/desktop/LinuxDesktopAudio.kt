/*
 * Implements AudioPlatform for Linux by forwarding each call to desktop helpers such as
 * DesktopAudio, DesktopEchoCancellation, MicrophoneSource and DesktopMicrophoneLevel. Ringer,
 * microphone test and playback objects are built new on each call around the given callbacks. Only
 * routing keeps state in this object.
 */
package pl.aldemex.desktop

class LinuxDesktopAudio :
    AudioPlatform {

    /**
     * One DesktopAudioRoute is kept for the life of this object, so every route call reaches the
     * same instance.
     */
    private val routing =
        DesktopAudioRoute()

    override fun devices() =
        DesktopAudio.devices()

    override fun resolveInput(
        inputs: List<AudioDevice>,
        selected: String
    ) = DesktopAudio.resolveInput(
        inputs,
        selected
    )

    override fun inputAvailable(
        inputs: List<AudioDevice>,
        selected: String
    ) = DesktopAudio.inputAvailable(
        inputs,
        selected
    )

    override fun route(
        input: String,
        output: String
    ) {
        routing.apply(
            input,
            output
        )
    }

    override fun echoDefault(
        input: String,
        output: String
    ) = DesktopEchoCancellation.defaultForBuiltInLaptop(
        input,
        output
    )

    override fun openEcho(
        enabled: Boolean,
        input: String,
        output: String
    ) = DesktopEchoCancellation.open(
        enabled,
        input,
        output
    )

    override fun ringer(
        failure: () -> Unit
    ): RingerPlatform = DesktopRinger(failure)

    override fun microphoneTest(
        level: (Float) -> Unit,
        failed: (String) -> Unit
    ): MicrophoneTestPlatform = DesktopMicrophoneTest(
        level,
        failed
    )

    override fun microphoneVolume(
        input: String
    ) = MicrophoneSource.read(input)
        .percent

    /**
     * Returns the percent from the result of MicrophoneSource.manual rather than echoing the
     * requested argument.
     */
    override fun setMicrophoneVolume(
        input: String,
        percent: Int
    ) = MicrophoneSource.manual(
        input,
        percent
    ).percent

    override fun microphoneLevel(
        input: String,
        suspended: () -> Boolean,
        failed: () -> Unit
    ): AutoCloseable = DesktopMicrophoneLevel.open(
        input,
        suspended,
        failed
    )

    override fun microphoneInUse() =
        linuxMicrophoneInUse()

    override fun playback(
        finished:
            (String, Boolean) -> Unit
    ): DesktopPlayback = DesktopRecordingPlayer(
        finished
    )

    /**
     * Fixed backend name reported to callers.
     */
    override val backend = "pulse"
}
