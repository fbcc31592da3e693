package pl.aldemex.desktop

/** One transcription request for a recording; [message] is a text key, never spoken content. */
data class DesktopTranscriptionJob(
    val id: String,
    val state: DesktopTranscriptionJobState,
    val progress: Float = 0f,
    val estimatedSeconds: Long? = null,
    val message: String? = null,
    val language: String? = null,
) {
    val remainingSeconds: Long? get() = estimatedSeconds
}
