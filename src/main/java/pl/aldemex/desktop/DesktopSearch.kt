/*
 * Matches a query against contacts, colleagues and call history to build dial suggestions, and
 * links a recording to the single answered call it belongs to. Suggestions are made lazily in
 * source order, so a contact number wins over a colleague or history entry with the same number
 * key.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.product.InternalDirectoryEntry
import pl.aldemex.sip.product.ProductSearch

fun desktopSuggestions(
    query: String,
    contacts: List<DesktopContact>,
    history: List<DesktopHistoryEntry>,
    colleagues: List<InternalDirectoryEntry> = emptyList(),
    includeEmpty: Boolean = false,
): List<DesktopSuggestion> {
    if (query.isBlank() && !includeEmpty) return emptyList()
    return sequence {
        contacts.forEach { contact ->
            contact.numbers.forEach { number ->
                val haystack = listOf(contact.name, contact.company, number.label).joinToString(" ")
                if (ProductSearch.matches(haystack, number.number, query)) {
                    // A contact with a blank name is shown under its company instead.
                    yield(DesktopSuggestion(contact.name.ifBlank { contact.company }, number.number))
                }
            }
        }
        colleagues.forEach { colleague ->
            if (ProductSearch.matches(colleague.name, colleague.number, query)) {
                yield(DesktopSuggestion(colleague.name, colleague.number))
            }
        }
        history.forEach { entry ->
            val name = DesktopContactNumbers.name(contacts, entry.peer).orEmpty()
            if (ProductSearch.matches(name, entry.peer, query)) {
                yield(DesktopSuggestion(name, entry.peer))
            }
        }
    }
        .filter { ProductDialNumberPolicy.normalize(it.number) != null }
        .distinctBy { DesktopContactNumbers.matchKey(it.number) ?: it.number }
        .take(8)
        .toList()
}

fun desktopHistoryForRecording(
    recording: DesktopRecording,
    history: List<DesktopHistoryEntry>,
): DesktopHistoryEntry? {
    // A linked history id decides alone: if no entry has that id, null is returned and time
    // matching is not tried.
    recording.historyId?.let { id ->
        return history.firstOrNull { it.id == id }
    }
    // Ids with '-' at index 4 allow the recording to start up to a minute after the call.
    val coarseId = recording.id.getOrNull(4) == '-'
    val tolerance = if (coarseId) 59_999L else 0L
    // Null recording fields act as wildcards. For example, a call starting at 10_000 and lasting
    // 30 s accepts recording starts up to 42_000; the coarse tolerance extends the lower bound to
    // -49_999.
    val candidates = history.filter { entry ->
        entry.outcome == DesktopCallOutcome.ANSWERED &&
            (recording.accountId == null || recording.accountId == entry.accountId) &&
            (recording.peer == null || recording.peer == entry.peer) &&
            (recording.direction == null || recording.direction == entry.direction) &&
            recording.startedAtMillis <= entry.startedAtMillis + entry.durationSeconds * 1_000 + 2_000L &&
            recording.startedAtMillis + tolerance >= entry.startedAtMillis
    }
    // Zero or several candidates both give null.
    return candidates.singleOrNull()
}
