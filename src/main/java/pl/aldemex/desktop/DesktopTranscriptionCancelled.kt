/*
 * An IllegalStateException subtype with a fixed message, so callers can catch cancellation apart
 * from other failures.
 */
package pl.aldemex.desktop

class DesktopTranscriptionCancelled : IllegalStateException("Anulowano transkrypcję")
