/*
 * Two speaker roles, each with a Polish display label.
 */
package pl.aldemex.desktop

enum class DesktopTranscriptSpeaker(val label: String) {
    LOCAL("Ja"),
    REMOTE("Rozmówca"),
}
