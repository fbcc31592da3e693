package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.min

private val VCARD_PAGE_SIZE = 40

// Turns a raw type list such as "WORK;VOICE" into translated labels; unknown lists are returned unchanged.
fun desktopContactLabel(raw: String, text: DesktopText): String {
    val types = raw.split(',', ';').map { it.trim() }
    val known = mapOf("WORK" to "contacts_type_work", "CELL" to "contacts_type_cell", "HOME" to "contacts_type_home", "FAX" to "contacts_type_fax")
    // A list with no known type, such as "VOICE", comes back unchanged.
    if (types.none { it.uppercase(Locale.ROOT) in known }) return raw
    // VOICE and PREF are dropped, unknown types are kept as written, and repeats are merged, so
    // "CELL,cell;PREF" yields one label.
    return types.filterNot { it.uppercase(Locale.ROOT) in setOf("VOICE", "PREF") }.map { type -> known[type.uppercase(Locale.ROOT)]?.let(text::get) ?: type }.distinct().joinToString(" / ")
}

// Shown only when the list holds more than one page.
@Composable
private fun ContactPagination(page: Int, count: Int, t: DesktopText, onPage: (Int) -> Unit) {
    if (count <= VCARD_PAGE_SIZE) return
    // The range is 1-based and clipped, so page 2 of 95 contacts shows 81 to 95.
    Text(t.get("contacts_page", page * VCARD_PAGE_SIZE + 1, min(count, (page + 1) * VCARD_PAGE_SIZE), count), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { onPage(page - 1) }, enabled = page > 0) { Text(t.get("contacts_previous")) }
        // On page 2 of 95, 120 is not below 95, so the button is disabled.
        OutlinedButton(onClick = { onPage(page + 1) }, enabled = (page + 1) * VCARD_PAGE_SIZE < count) { Text(t.get("contacts_next")) }
    }
}
