/*
 * Records a named artifact's URL, byte size and sha256 value.
 */
package pl.aldemex.desktop

data class DesktopTranscriptionArtifact(val name: String, val url: String, val bytes: Long, val sha256: String)
