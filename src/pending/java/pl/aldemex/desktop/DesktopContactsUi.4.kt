package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.nio.file.Path
import kotlinx.coroutines.launch

@Composable
internal fun ContactImportDialog(model: DesktopModel, dismiss: () -> Unit, initialTable: DesktopCsvTable? = null, initialContacts: List<DesktopContact>? = null) {
    val text = model.text
    val scope = rememberCoroutineScope()
    val chooseFile = LocalDesktopFileChooser.current
    var choosing by remember { mutableStateOf(false) }
    var file by remember { mutableStateOf<Path?>(null) }
    var charset by remember { mutableStateOf("UTF-8") }
    var table by remember { mutableStateOf(initialTable) }
    var mapping by remember { mutableStateOf(initialTable?.let(DesktopContactsCsv::guess).orEmpty()) }
    // Contacts passed in directly skip file choice and column mapping and open straight on the
    // preview.
    var rows by remember { mutableStateOf(initialContacts?.let { DesktopContactImport.preview(model.contacts, it) }) }
    var invalid by remember { mutableStateOf(false) }
    // Keyed on the row count, so a new preview of a different size starts again at page 0.
    // Changing one row's action keeps the size, so the current page stays put.
    var page by remember(rows?.size) { mutableStateOf(0) }
    var readRevision by remember { mutableStateOf(0) }
    val pageSize = 40
    // Turns the mapped CSV table into preview rows, or flags the import as invalid when nothing maps
    fun buildPreview() {
        // A local copy of the state lets the null check smart-cast.
        val table = table
        if (table != null) {
            val contacts = DesktopContactsCsv.toContacts(table, mapping)
            // When the mapping yields no contacts, rows are left unchanged, so the dialog stays on
            // the mapping step and shows the error.
            invalid = contacts.isEmpty()
            if (!invalid) rows = DesktopContactImport.preview(model.contacts, contacts)
        }
    }
    DesktopDialog(dismiss, confirmLabel = {
        val canImport = !model.busy && rows?.any { it.action != DesktopContactImportAction.SKIP } == true
        TextButton(
            onClick = { model.importContacts(rows.orEmpty(), dismiss) },
            modifier = Modifier.testTag("contacts-import-confirm"),
            enabled = canImport
        ) { importLabel(text) }
    }, dismissLabel = { TextButton(onClick = dismiss) { cancelLabel(text) } }, title = { Text(if (rows == null) text.get("contacts_import") else text.get("contacts_preview")) }, content = {
        Column(Modifier.width(620.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null rows value means the file and mapping step. Any list, even an empty one,
            // means the preview step.
            if (rows == null) {
                // The encoding choice only appears for CSV input: a table is already loaded, or
                // the chosen name ends in ".csv" in any letter case.
                if (table != null || file?.fileName?.toString()?.endsWith(".csv", true) == true) {
                    ContactDropdown(text.get("contacts_encoding"), charset, listOf("UTF-8", "UTF-16", "windows-1250", "windows-1252"), { it }, null) {
                        charset = it
                        // Picking a charset runs load again on the chosen file. Before a file is
                        // chosen it only stores the value.
                        file?.let { path -> load(path) }
                    }
                }
                OutlinedButton(onClick = {
                    if (!choosing) scope.launch {
                        choosing = true
                        val selected = chooseFile(
                            text.get("contacts_import"), DesktopFileDialogMode.OPEN, listOf(DesktopFileTypeFilter(text.get("contacts_csv_files"), listOf("csv")), DesktopFileTypeFilter(text.get("contacts_vcard_files"), listOf("vcf"))), null,
                        )
                        choosing = false
                        if (selected != null) {
                            file = selected.path
                            // Each newly chosen file starts from UTF-8 rather than the charset
                            // picked for the previous file.
                            charset = "UTF-8"
                            load(selected.path)
                        }
                    }
                }, modifier = Modifier.testTag("contacts-choose-file"), enabled = !model.busy) { chooseFileLabel(text) }
                file?.let { Text(it.fileName.toString(), style = MaterialTheme.typography.bodySmall) }
                table?.let { csv ->
                    Text(text.get("contacts_mapping"), style = MaterialTheme.typography.titleMedium)
                    csv.headers.forEachIndexed { index, header ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(header, style = MaterialTheme.typography.labelMedium)
                                // An empty field name means the column is ignored. getOrNull
                                // covers a mapping with fewer entries than there are headers.
                                ContactDropdown(text.get("contacts_field"), mapping.getOrNull(index)?.field.orEmpty(), DesktopContactImportFields, { if (it.isEmpty()) text.get("contacts_ignore") else text.get("contact_${it}") }, text.get("contacts_ignore")) { field -> mapping = mapping.mapIndexed { current, item -> if (current == index) item.copy(field = field) else item } }
                                ContactDropdown(text.get("contacts_csv_type"), mapping.getOrNull(index)?.type ?: DesktopCsvType.STRING, DesktopContactsCsvTypes, { text.get(it.name.lowercase()) }, null) { type -> mapping = mapping.mapIndexed { current, item -> if (current == index) item.copy(type = type) else item } }
                                ContactDropdown(text.get("contacts_label"), mapping.getOrNull(index)?.label.orEmpty(), DesktopContactLabels, { text.get("contact_label_${it}") }, text.get("contacts_default_label")) { label -> mapping = mapping.mapIndexed { current, item -> if (current == index) item.copy(label = label) else item } }
                                // The first three values of the column are shown as a sample.
                                Text(csv.column(index).take(3).joinToString(" | "), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    Button(onClick = ::buildPreview, modifier = Modifier.testTag("contacts-build-preview"), enabled = !model.busy) { buildPreviewLabel(text) }
                }
            } else {
                Text(text.get("contacts_preview_note"), style = MaterialTheme.typography.bodySmall)
                val values = rows.orEmpty()
                values.drop(page * pageSize).take(pageSize).forEachIndexed { visibleIndex, row ->
                    val index = (page * pageSize) + visibleIndex
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(row.incoming.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(text.get("contact_action_${row.action}"), style = MaterialTheme.typography.bodySmall, color = if (row.action == DesktopContactImportAction.CONFLICT) MaterialTheme.colorScheme.error else Color.Unspecified)
                                Text(listOfNotNull(row.incoming.workFields.firstOrNull()?.value ?: row.incoming.fields.firstOrNull()?.value, row.incoming.categories.joinToString(", ").ifEmpty { null }).joinToString(" - "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Box {
                                var expanded by remember { mutableStateOf(false) }
                                // Only rows whose current action is one of the selectable actions
                                // can be changed. Any other action stays fixed.
                                OutlinedButton(onClick = { expanded = true }, enabled = !model.busy && row.action in DesktopContactImportActions) { Text(text.get("contact_action_${row.action}")) }
                                DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                                    // CardDAV collection items cannot be set to CREATE. The list
                                    // is copied and replaced rather than changed in place, so the
                                    // new state value triggers recomposition.
                                    DesktopContactImportActions.forEach { action -> DropdownMenuItem(text = { Text(text.get("contact_action_${action}")) }, enabled = row.incoming !is DesktopCardDavCollectionItem || action != DesktopContactImportAction.CREATE, onClick = { rows = values.toMutableList().also { it[index] = row.copy(action = action).withFields() }; expanded = false }) }
                                }
                            }
                        }
                    }
                }
                ContactPagination(page = page, count = values.size, text = text) { page = it }
            }
            if (invalid) Text(text.get("contacts_invalid"), color = MaterialTheme.colorScheme.error)
        }
    }, {
        // This callback builds the preview while no rows exist yet, and imports once a preview is
        // shown.
        if (rows == null) buildPreview() else model.importContacts(rows.orEmpty(), dismiss)
    })
}
