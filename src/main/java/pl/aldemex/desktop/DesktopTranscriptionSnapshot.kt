/*
 * Model state plus job list; the defaults mean a missing model and no jobs.
 */
package pl.aldemex.desktop

data class DesktopTranscriptionSnapshot(
    val model: DesktopTranscriptionModelState = DesktopTranscriptionModelState(),
    val jobs: List<DesktopTranscriptionJob> = emptyList(),
)
