package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import pl.aldemex.sip.product.ProductSearch

// Contacts screen: a searchable, paged contact list with the editor, dialing,
// import, delete and export dialogs.
@Composable
internal fun DesktopContactsScreen(
    model: DesktopModel,
    showHeader: Boolean = true,
) {
    val t = model.text
    val scope = rememberCoroutineScope()
    val chooseFile = localDesktopFileChooser.current
    val choosing = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<DesktopContact?>(null) }
    val deleting = remember { mutableStateOf<DesktopContact?>(null) }
    val dialing = remember { mutableStateOf<DesktopContact?>(null) }
    val importing = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    // Keyed on the query and the contact list, so the page falls back to 0 whenever either changes
    // and never points past the end of a shorter result.
    var page by remember(query, model.contacts) { mutableStateOf(0) }
    // Recomputed only when the query or the contact list changes. A blank query (after trimming)
    // matches every contact, and the result is sorted by lowercased name in the text locale.
    val filtered = remember(query, model.contacts) {
        val needle = query.trim()
        // This may be null, and then numbers match only by a plain case-insensitive substring of
        // the typed text.
        val numberNeedle = DesktopContactNumbers.key(needle)
        model.contacts.filter { contact ->
            needle.isEmpty() ||
                listOf(contact.name, contact.company, contact.note).any { text ->
                    ProductSearch.contains(text, needle)
                } ||
                contact.numbers.any { number ->
                    number.number.contains(needle, ignoreCase = true) ||
                        (numberNeedle != null && DesktopContactNumbers.key(number.number)?.contains(numberNeedle) == true)
                }
        }.sortedWith { left, right ->
            left.name.lowercase(t.locale()).compareTo(right.name.lowercase(t.locale()))
        }
    }
    DesktopPage(
        actions = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // New contacts use the same editor as edits, starting from a blank contact.
                Button(onClick = { editing.value = desktopBlankContact() }) { Text(t.get("contacts_new")) }
                Button(onClick = { importing.value = true }) { Text(t.get("contacts_import")) }
                OutlinedButton(onClick = { exporting.value = true }) { Text(t.get("contacts_export")) }
            }
        },
    ) {
            DesktopMessage(model)
            if (showHeader) Text(t.get("contacts_title"), style = MaterialTheme.typography.headlineMedium)
            Text(t.get("contacts_local_note"), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().testTag("contacts-search"),
                label = { Text(t.get("contacts_search")) },
                singleLine = true,
            )
            if (filtered.isEmpty()) {
                Text(t.get("contacts_empty"))
            }
            val pageSize = 40
            // Shows rows page*40 up to page*40+39. For example, page 2 shows sorted matches 80
            // through 119, and a page past the end shows nothing.
            val visible = filtered.drop(page * pageSize).take(pageSize)
            visible.forEach { contact ->
                Card(Modifier.fillMaxWidth().testTag("contact-${contact.id}")) {
                    FlowRow(
                        Modifier.fillMaxWidth().padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f).widthIn(min = 180.dp)) {
                            // Contacts with a blank name are titled by their company.
                            Text(contact.name.ifBlank { contact.company }, style = MaterialTheme.typography.titleMedium)
                            contact.company.takeIf { it.isNotBlank() }?.let { company ->
                                Text(
                                    company,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Text("${contact.numbers.size} ${t.get("contacts_numbers")}", style = MaterialTheme.typography.bodySmall)
                        }
                        // Calling needs a connection and at least one number.
                        Button(
                            onClick = { dialing.value = contact },
                            enabled = model.online && contact.numbers.isNotEmpty(),
                            modifier = Modifier.widthIn(min = 88.dp).testTag("contact-call-${contact.id}"),
                        ) { Text(t.get("call")) }
                        OutlinedButton(onClick = { editing.value = contact }, modifier = Modifier.widthIn(min = 72.dp)) { Text(t.get("edit")) }
                        OutlinedButton(
                            onClick = { deleting.value = contact },
                            modifier = Modifier.widthIn(min = 84.dp).testTag("contact-delete-${contact.id}"),
                        ) { Text(t.get("delete")) }
                    }
                }
            }
            // Receives the full match count, not the visible slice, so it can size the page range.
            ContactPagination(page, filtered.size, t) { page = it }
    }
    // Each dialog is drawn outside the page only while its state holds a value, and dismissing it
    // clears that state.
    editing.value?.let { contact ->
        ContactEditor(model = model, initial = contact, onDismiss = { editing.value = null })
    }
    dialing.value?.let { contact ->
        ContactDialDialog(model = model, contact = contact, onDismiss = { dialing.value = null })
    }
    if (importing.value) {
        ContactImportDialog(model = model, onDismiss = { importing.value = false })
    }
    deleting.value?.let { contact ->
        DesktopDialog(
            onDismiss = { deleting.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.deleteContact(contact.id)
                        deleting.value = null
                    },
                    modifier = Modifier.testTag("contact-delete-confirm"),
                ) { Text(t.get("delete")) }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }) { Text(t.get("cancel")) }
            },
            title = { Text(t.get("contacts_delete_confirm", contact.name.ifBlank { contact.company })) },
            onConfirm = {
                if (!model.busy) {
                    // This confirm path deletes only while the model is not busy, and otherwise
                    // leaves the dialog open.
                    model.deleteContact(contact.id)
                    deleting.value = null
                }
            },
        )
    }
    // Remembered, so the confirm button and the dialog's confirm action share one lambda across
    // recompositions. The choosing and exporting holders are passed so runExport can update them.
    val exportContacts: () -> Unit = remember(scope, chooseFile, t, model) {
        { runExport(scope, choosing, chooseFile, t, model, exporting) }
    }
    if (exporting.value) {
        DesktopDialog(
            onDismiss = { exporting.value = false },
            confirmButton = { TextButton(onClick = exportContacts) { Text(t.get("export")) } },
            dismissButton = { TextButton(onClick = { exporting.value = false }) { Text(t.get("close")) } },
            title = { Text(t.get("contacts_export")) },
            content = { Text(t.get("contacts_export_private")) },
            onConfirm = exportContacts,
        )
    }
}
