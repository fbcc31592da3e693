/*
 * Holds the metadata of one stored call recording, and toString hides every field so that logging
 * an instance reveals none of them.
 */
package pl.aldemex.desktop

data class DesktopRecording(
    val id: String,
    val startedAtMillis: Long,
    val durationMs: Long,
    val bytes: Long,
    val peer: String? = null,
    val direction: DesktopCallDirection? = null,
    val accountId: String? = null,
    val historyId: String? = null,
    val note: String? = null,
) {
    override fun toString(): String = "DesktopRecording(redacted)"
}
