/*
 * Holds one entry of desktop call history, given a random UUID string as id unless the caller
 * supplies one.
 */
package pl.aldemex.desktop

import java.util.UUID

/**
 * The seen flag defaults to false only for a MISSED outcome, so any other outcome starts as
 * already seen.
 */
data class DesktopHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val accountId: String,
    val peer: String,
    val direction: DesktopCallDirection,
    val outcome: DesktopCallOutcome,
    val startedAtMillis: Long,
    val durationSeconds: Long = 0,
    val cityRoute: Boolean = false,
    val seen: Boolean = outcome != DesktopCallOutcome.MISSED,
    val note: String = "",
) {
    // Redacted so that the peer and account are never printed.
    override fun toString(): String = "DesktopHistoryEntry(redacted)"
}
