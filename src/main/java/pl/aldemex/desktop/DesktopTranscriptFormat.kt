/*
 * Chooses the export rendering: plain timestamped lines or SRT subtitle cues.
 */
package pl.aldemex.desktop

enum class DesktopTranscriptFormat {
    TXT,
    SRT,
}
