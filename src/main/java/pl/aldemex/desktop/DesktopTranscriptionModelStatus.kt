/*
 * Statuses the transcription model can report.
 */
package pl.aldemex.desktop

enum class DesktopTranscriptionModelStatus { MISSING, DOWNLOADING, VERIFYING, READY, FAILED }
