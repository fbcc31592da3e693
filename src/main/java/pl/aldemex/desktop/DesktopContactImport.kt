package pl.aldemex.desktop

/**
 * Contact import: the preview pairs each incoming contact with the saved contact that shares one
 * of its numbers, and apply adds, merges into that contact, or skips, as each row says.
 */
object DesktopContactImport {
    fun preview(existing: List<DesktopContact>, incoming: List<DesktopContact>): List<DesktopContactImportRow> =
        incoming.map { contact ->
            val keys = contact.numbers.mapNotNull { DesktopContactNumbers.matchKey(it.number) }.toSet()
            val duplicate = existing.firstOrNull { saved ->
                saved.numbers.any { DesktopContactNumbers.matchKey(it.number) in keys }
            }
            DesktopContactImportRow(contact, duplicate?.id)
        }

    fun apply(existing: List<DesktopContact>, rows: List<DesktopContactImportRow>): List<DesktopContact> {
        val result = existing.toMutableList()
        for (row in rows) {
            val index = result.indexOfFirst { it.id == row.duplicateId }
            when {
                row.action == DesktopContactImportAction.SKIP -> Unit
                // A duplicate removed since the preview is added instead.
                row.action == DesktopContactImportAction.MERGE && index >= 0 -> result[index] = merge(result[index], row.contact)
                result.any { it.id == row.contact.id } -> result += row.contact.copy(id = DesktopContact(name = "").id)
                else -> result += row.contact
            }
        }
        return result
    }

    private fun merge(saved: DesktopContact, incoming: DesktopContact): DesktopContact {
        val known = saved.numbers.mapNotNull { DesktopContactNumbers.matchKey(it.number) }.toMutableSet()
        val added = incoming.numbers.filter { number ->
            DesktopContactNumbers.matchKey(number.number).let { it == null || known.add(it) }
        }
        return saved.copy(
            name = saved.name.ifBlank { incoming.name },
            company = saved.company.ifBlank { incoming.company },
            numbers = saved.numbers + added,
            note = listOf(saved.note, incoming.note).filter(String::isNotBlank).distinct().joinToString("\n"),
        )
    }
}
