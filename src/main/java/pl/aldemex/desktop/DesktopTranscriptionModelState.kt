/*
 * Holds model download progress, status and disk-space figures; hasEnoughSpace is false while
 * freeBytes is unknown (null).
 */
package pl.aldemex.desktop

data class DesktopTranscriptionModelState(
    val status: DesktopTranscriptionModelStatus = DesktopTranscriptionModelStatus.MISSING,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val message: String = "desktop_transcription_model_missing",
    val freeBytes: Long? = null,
    val requiredBytes: Long = 0,
    val modelIdentity: String = "",
) {
    val hasEnoughSpace: Boolean get() = freeBytes != null && freeBytes >= requiredBytes
}
