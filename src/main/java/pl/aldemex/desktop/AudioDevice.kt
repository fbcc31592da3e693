package pl.aldemex.desktop

/**
 * An audio device as the operating system names it.
 */
data class AudioDevice(
    val name: String,
    val description: String,
    val builtInSpeaker: Boolean = false,
)
