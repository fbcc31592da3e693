/*
 * Token span and probability, with optional millisecond bounds defaulting to null.
 */
package pl.aldemex.desktop

data class DesktopTranscriptToken(
    val start: Int,
    val end: Int,
    val probability: Float,
    val startMs: Long? = null,
    val endMs: Long? = null,
)
