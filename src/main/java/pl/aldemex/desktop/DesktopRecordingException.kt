/*
 * Signals a failed recording operation with a fixed message and no details.
 */
package pl.aldemex.desktop

class DesktopRecordingException : IllegalStateException("Recording operation failed")
