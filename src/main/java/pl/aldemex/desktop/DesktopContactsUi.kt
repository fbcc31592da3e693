/*
 * Shows the user's contacts as a list filtered by the search text, sorted by lower-cased name and
 * shown forty at a time. It also holds the dialogs for adding, editing, calling, deleting,
 * importing and exporting contacts. Each dialog is driven by a state holder: a nullable contact or
 * a boolean, set by a button and cleared by the dialog's dismiss. Import has two stages on one set
 * of states. First the user picks a file and, for CSV, maps its columns through loadContactImport
 * and buildContactPreview. Then they review per-row actions before model.importContacts runs.
 * Export and the Swing chooser share a "choosing" flag so that only one save dialog is open at a
 * time.
 */
package pl.aldemex.desktop

import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.UIManager
import kotlin.math.min
import kotlinx.coroutines.launch
import pl.aldemex.sip.product.ProductSearch

// Contacts screen: a searchable, paged contact list with the editor, dialing,
// import, delete and export dialogs.
@Composable
internal fun DesktopContactsScreen(
    model: DesktopModel,
    showHeader: Boolean = true,
) {
    // Every visible string is looked up through t, and its locale also drives the name sort below.
    val t = model.text
    val scope = rememberCoroutineScope()
    val chooseFile = LocalDesktopFileChooser.current
    // Handed to runExport, which sets it while the save chooser is open so that a second click
    // does nothing.
    val choosing = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Each of these holds the contact whose dialog is open; null means the dialog is closed.
    val editing = remember { mutableStateOf<DesktopContact?>(null) }
    val deleting = remember { mutableStateOf<DesktopContact?>(null) }
    val dialing = remember { mutableStateOf<DesktopContact?>(null) }
    val importing = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    // Keyed on query and the contact list, so the page goes back to 0 whenever either changes. For
    // example, if the user is on page 3 and types a query that matches five contacts, the page
    // resets to 0 instead of pointing past the end.
    var page by remember(query, model.contacts) { mutableStateOf(0) }
    // Recomputed only when the query or the contact list changes. With a blank query every contact
    // passes. Otherwise a contact passes if its name, company or note matches, or if any number
    // contains the raw text. It also passes if both the query and the number reduce to keys and
    // the number's key contains the query's key.
    val filtered = remember(query, model.contacts) {
        val needle = query.trim()
        // Null when the query does not reduce to a number key; then numbers are compared only as
        // raw text.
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
                // The blank contact's id is not in the list, so the editor opens in its "add"
                // form.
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
            // The pagination call below still runs, but it draws nothing when the list is this
            // short.
            if (filtered.isEmpty()) {
                Text(t.get("contacts_empty"))
            }
            val pageSize = CONTACTS_PAGE_SIZE
            // Slices the filtered list by page: page 2 with 40 per page shows entries 80 to 119,
            // and the last page may be shorter.
            val visible = filtered.drop(page * pageSize).take(pageSize)
            visible.forEach { contact ->
                Card(Modifier.fillMaxWidth().testTag("contact-${contact.id}")) {
                    FlowRow(
                        Modifier.fillMaxWidth().padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Column(Modifier.weight(1f).widthIn(min = 180.dp).align(Alignment.CenterVertically)) {
                            // A contact may have a blank name as long as the company is set, which
                            // the editor enforces, so the company stands in here.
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
                        // Calling needs a ready call state and at least one stored number; the
                        // dial dialog then checks the chosen number itself.
                        Button(
                            onClick = { dialing.value = contact },
                            enabled = model.call.ready && contact.numbers.isNotEmpty(),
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
            // Page changes are written back to the page state defined above.
            ContactPagination(page, filtered.size, t) { page = it }
    }
    // The dialogs are placed after the page, and each one's dismiss resets its own holder, so at
    // most one dialog of each kind exists.
    editing.value?.let { contact ->
        ContactEditor(model = model, original = contact, dismiss = { editing.value = null })
    }
    dialing.value?.let { contact ->
        ContactDialDialog(model = model, contact = contact, dismiss = { dialing.value = null })
    }
    if (importing.value) {
        ContactImportDialog(model = model, dismiss = { importing.value = false })
    }
    // The button deletes at once, while the confirm path deletes only when the model is not busy;
    // both close the dialog afterwards.
    deleting.value?.let { contact ->
        DesktopDialog(
            onDismissRequest = { deleting.value = null },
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
                    // This path runs from the dialog's confirm action rather than the button.
                    model.deleteContact(contact.id)
                    deleting.value = null
                }
            },
        )
    }
    // Remembered, so the export button and the dialog's confirm action share one lambda that runs
    // the same guarded export.
    val exportContacts: () -> Unit = remember(scope, chooseFile, t, model) {
        { runExport(scope, choosing, chooseFile, t, model, exporting) }
    }
    // The dialog stays open until a file is actually chosen; runExport closes it after writing.
    if (exporting.value) {
        DesktopDialog(
            onDismissRequest = { exporting.value = false },
            confirmButton = { TextButton(onClick = exportContacts) { Text(t.get("export")) } },
            dismissButton = { TextButton(onClick = { exporting.value = false }) { Text(t.get("close")) } },
            title = { Text(t.get("contacts_export")) },
            text = { Text(t.get("contacts_export_private")) },
            onConfirm = exportContacts,
        )
    }
}

// Dialog for adding a new contact or editing an existing one: name, company, phone numbers and note.
@Composable
internal fun ContactEditor(model: DesktopModel, original: DesktopContact, dismiss: () -> Unit) {
  // Editor for one contact. It keeps its own copies of the fields and hands a trimmed copy of
  // original to model.saveContact only when the user saves.
  val t = model.text
  val focus = remember { FocusRequester() }
  // An id already in the list means editing. A new blank contact's id is absent, which switches
  // the labels to "add".
  val existing = model.contacts.any { it.id == original.id }
  // These states are seeded from original once, when the dialog enters composition; after that,
  // recompositions keep the user's edits.
  var name by remember { mutableStateOf(original.name) }
  var company by remember { mutableStateOf(original.company) }
  var note by remember { mutableStateOf(original.note) }
  // A contact without numbers gets one empty row, so there is always a number field to type into.
  var numbers by remember { mutableStateOf(original.numbers.ifEmpty { listOf(DesktopContactNumber(number = "")) }) }
  // The lambda reads the delegated states when it is called, so it saves the current field values
  // even though it is remembered.
  val save = remember(model, original, dismiss) {
    {
      model.saveContact(
          original.copy(
              name = name.trim(),
              company = company.trim(),
              note = note.trim(),
              numbers = numbers.filter { it.number.isNotBlank() }))
      dismiss()
    }
  }
  // isNotBlank means the trimmed name or company saved above is non-empty. For example, a name of
  // "  " with an empty company keeps Save disabled.
  val canSave = !model.busy && (name.isNotBlank() || company.isNotBlank())
  // The last two positional arguments are the confirm action, which is null while saving is not
  // allowed, and the focus requester attached to the name field.
  DesktopDialog(
    onDismissRequest = dismiss,
    confirmButton = {
      TextButton(
        onClick = save,
        modifier = Modifier.testTag("contact-save"),
        enabled = canSave
      ) { Text(t[if (existing) "contacts_save" else "contacts_add"]) }
    },
    dismissButton = { TextButton(onClick = dismiss) { Text(t["cancel"]) } },
    title = { Text(if (existing) t["contacts_edit"] else t["contacts_add"]) },
    text = {
      Column(Modifier.width(540.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Text is cut to 512 characters for name and company, 128 for label and number, and 16384
        // for the note, so a long paste is truncated rather than refused.
        OutlinedTextField(
            name,
            { name = it.take(512) },
            label = { Text(t["contacts_name"]) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("contact-name"))
        OutlinedTextField(
            company,
            { company = it.take(512) },
            label = { Text(t["contacts_company"]) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("contact-company"))
        // Rows are edited by position. Each change builds a new list, so assigning it to the state
        // triggers recomposition.
        numbers.forEachIndexed { index, entry ->
          Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically) {
              OutlinedTextField(
                  entry.label,
                  { value ->
                    numbers = numbers.toMutableList().also { it[index] = entry.copy(label = value.take(128)) }
                  },
                  label = { Text(t["contacts_label_field"]) },
                  singleLine = true,
                  modifier = Modifier.weight(1f).testTag("contact-label-$index"))
              // Removing every row is allowed, and the contact is then saved with no numbers.
              TextButton(onClick = { numbers = numbers.filterIndexed { i, _ -> i != index } }) {
                Text(t["contacts_remove"])
              }
            }
            OutlinedTextField(
                entry.number,
                { value ->
                  numbers = numbers.toMutableList().also { it[index] = entry.copy(number = value.take(128)) }
                },
                label = { Text(t["contacts_number"]) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("contact-number-$index"))
          }
        }
        // A new row is allowed only while the count is below the store's limit.
        OutlinedButton(
            onClick = { numbers = numbers + DesktopContactNumber(number = "") },
            modifier = Modifier.testTag("contact-add-number"),
            enabled = numbers.size < DesktopContactsStore.MAX_NUMBERS) { Text(t["contacts_add_number"]) }
        OutlinedTextField(
            note,
            { note = it.take(16384) },
            label = { Text(t["contacts_note"]) },
            modifier = Modifier.fillMaxWidth().testTag("contact-note"))
      }
    },
    save.takeIf { canSave },
    focus,
  )
}

/**
 * Lets the user pick one of the contact's numbers and an account, then calls model.dialContact and
 * closes. Numbers that do not reduce to a key cannot be chosen.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
private fun ContactDialDialog(
    model: DesktopModel,
    contact: DesktopContact,
    dismiss: () -> Unit,
) {
    val text = model.text
    // Preselects the first number that reduces to a key. If none does, it falls back to an empty
    // string and the Call button stays disabled.
    val number = remember {
        mutableStateOf(contact.numbers.firstOrNull { DesktopContactNumbers.key(it.number) != null }?.number.orEmpty())
    }
    val accountId = remember {
        // Prefers the model's preview account, then the first account. With no accounts it is null
        // and no call can be placed.
        mutableStateOf<String?>(model.outgoingPreviewAccountId ?: model.accounts.firstOrNull()?.id)
    }
    // The confirm path checks the call state, busy flag and number key again. It dials and
    // dismisses only when an account is selected.
    val confirm = remember(model, dismiss) {
        {
            if (model.call.ready && !model.busy && DesktopContactNumbers.key(number.value) != null) {
                accountId.value?.let { selectedAccountId ->
                    model.dialContact(number.value, selectedAccountId)
                    dismiss()
                }
            }
        }
    }
    // The Call button is enabled only when the call is ready, the model is idle, an account is
    // chosen and the number has a key. Its click then dials with the chosen account and closes.
    DesktopDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val confirmEnabled = model.call.ready &&
                !model.busy &&
                accountId.value != null &&
                DesktopContactNumbers.key(number.value) != null
            val confirmCall = remember(model, dismiss) {
                {
                    accountId.value?.let { model.dialContact(number.value, it) }
                    dismiss()
                }
            }
            TextButton(
                onClick = confirmCall,
                modifier = Modifier.testTag("contact-dial-confirm"),
                enabled = confirmEnabled,
            ) {
                Text(text.get("action_call"))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text(text.get("action_cancel"))
            }
        },
        title = {
            Text(text = contact.name.ifBlank { contact.company })
        },
        text = {
            Column(
                modifier = Modifier.width(470.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text.get("contacts_select_number"), style = MaterialTheme.typography.titleMedium)
                contact.numbers.forEachIndexed { index, candidate ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Numbers without a key are shown but disabled, so they can be seen but
                        // not chosen.
                        RadioButton(
                            selected = number.value == candidate.number,
                            onClick = remember(candidate) { { number.value = candidate.number } },
                            modifier = Modifier.testTag("contact-dial-number-$index"),
                            enabled = DesktopContactNumbers.key(candidate.number) != null,
                        )
                        // Joins the translated label and the number, skipping blank parts. A blank
                        // label and number "123" give just "123"; "CELL" and "123" give the cell
                        // label, " · ", then 123.
                        Text(listOf(desktopContactLabel(candidate.label, text), candidate.number).filter(String::isNotBlank).joinToString(" · "))
                    }
                }
                Text(text.get("ac_call_using"), style = MaterialTheme.typography.titleMedium)
                model.accounts.forEach { account ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = accountId.value == account.id,
                            onClick = remember(account) { { accountId.value = account.id } },
                            modifier = Modifier.testTag("contact-dial-account-${account.id}"),
                        )
                        Text(model.accountName(account))
                    }
                }
                // Explains why Call is disabled when the call state is not ready.
                if (!model.call.ready) {
                    Text(text.get("pr_not_registered"))
                }
            }
        },
        onConfirm = confirm,
    )
}

/**
 * Import wizard. While rows is null it shows file choice and, for CSV, the column mapping; once
 * rows is set it shows the preview with a per-row action. initialTable starts the dialog at the
 * mapping stage, and initialContacts starts it at the preview.
 */
@Composable
internal fun ContactImportDialog(model: DesktopModel, dismiss: () -> Unit, initialTable: DesktopCsvTable? = null, initialContacts: List<DesktopContact>? = null) {
    val text = model.text
    val scope = rememberCoroutineScope()
    val chooseFile = LocalDesktopFileChooser.current
    var choosing by remember { mutableStateOf(false) }
    var file by remember { mutableStateOf<Path?>(null) }
    // Kept as a name and turned into a Charset only when the file is read.
    val charset = remember { mutableStateOf("UTF-8") }
    val table = remember { mutableStateOf(initialTable) }
    // Seeded with the guessed mapping when a table is passed in; otherwise empty until a file is
    // read.
    val mapping = remember { mutableStateOf(initialTable?.let(DesktopContactsCsv::guess).orEmpty()) }
    val rows = remember { mutableStateOf(initialContacts?.let { DesktopContactImport.preview(model.contacts, it) }) }
    val invalid = remember { mutableStateOf(false) }
    // Keyed on the row count, so building a new preview resets the page. Changing one row's action
    // keeps the count, so the page stays put.
    var page by remember(rows.value?.size) { mutableStateOf(0) }
    // Increased on every read so that late results from an earlier read are ignored; see
    // loadContactImport.
    val readRevision = remember { mutableStateOf(0) }
    val pageSize = CONTACTS_PAGE_SIZE
    // Binds the dialog's states so the encoding dropdown and file chooser can reload with a single
    // argument.
    fun load(path: Path) = loadContactImport(model, table, mapping, rows, invalid, readRevision, charset, path)
    // Turns the mapped CSV table into preview rows, or flags the import as invalid when nothing maps
    fun buildPreview() = buildContactPreview(model, table, mapping, rows, invalid)
    // Import is enabled only in the preview stage, when the model is idle and at least one row is
    // not set to SKIP.
    DesktopDialog(dismiss, confirmButton = {
        val canImport = !model.busy && rows.value?.any { it.action != DesktopContactImportAction.SKIP } == true
        TextButton(
            onClick = { model.importContacts(rows.value.orEmpty(), dismiss) },
            modifier = Modifier.testTag("contacts-import-confirm"),
            enabled = canImport
        ) { importLabel(text) }
    }, dismissButton = { TextButton(onClick = dismiss) { CancelLabel(text) } }, title = { Text(if (rows.value == null) text.get("contacts_import") else text.get("contacts_preview")) }, text = {
        Column(Modifier.width(620.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (rows.value == null) {
                // The encoding choice appears once a table exists or the chosen file ends in .csv,
                // ignoring case. Picking an encoding reads the same file again.
                if (table.value != null || file?.fileName?.toString()?.endsWith(".csv", true) == true) {
                    ContactDropdown(text.get("contacts_encoding"), charset.value, listOf("UTF-8", "UTF-16", "windows-1250", "windows-1252"), { it }) {
                        charset.value = it
                        file?.let { path -> load(path) }
                    }
                }
                OutlinedButton(onClick = {
                    if (!choosing) scope.launch {
                        choosing = true
                        val selected = chooseFile(DesktopFileDialogs.Mode.OPEN, text, text.get("contacts_import"), "")
                        choosing = false
                        if (selected != null) {
                            file = selected
                            charset.value = "UTF-8"
                            load(selected)
                        }
                    }
                }, modifier = Modifier.testTag("contacts-choose-file"), enabled = !model.busy) { chooseFileLabel(text) }
                // Shows only the file name, not the full path.
                file?.let { Text(it.fileName.toString(), style = MaterialTheme.typography.bodySmall) }
                table.value?.let { csv ->
                    Text(text.get("contacts_mapping"), style = MaterialTheme.typography.titleMedium)
                    // One card per CSV header, holding a field choice and sample values from that
                    // column.
                    csv.headers.forEachIndexed { index, header ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // A choice rebuilds the mapping at the full header count, filling
                                // gaps with IGNORE, and swaps in the new field at this index. For
                                // example, two mapped entries over four headers become four.
                                Text(header, style = MaterialTheme.typography.labelMedium)
                                // getOrNull covers a mapping with fewer entries than there are
                                // headers; such a column is ignored.
                                ContactDropdown(text.get("contacts_field"), mapping.value.getOrNull(index)?.field ?: DesktopCsvField.IGNORE, DesktopCsvField.entries, { if (it == DesktopCsvField.IGNORE) text.get("contacts_ignore") else text.get("contact_${it.name.lowercase()}") }, "contact-dropdown-$index") { field ->
                                    mapping.value = csv.headers.indices.map { current -> mapping.value.getOrNull(current) ?: DesktopCsvColumn(DesktopCsvField.IGNORE) }
                                        .mapIndexed { current, item -> if (current == index) item.copy(field = field) else item }
                                }
                                // Samples come from the first three rows that have a cell at this
                                // index; rows too short for the column are skipped.
                                Text(csv.rows.mapNotNull { it.getOrNull(index) }.take(3).joinToString(" | "), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Builds preview rows from the current table and mapping; on failure the
                    // invalid message appears and the dialog stays in this stage.
                    Button(onClick = ::buildPreview, modifier = Modifier.testTag("contacts-build-preview"), enabled = !model.busy) { buildPreviewLabel(text) }
                }
            } else {
                Text(text.get("contacts_preview_note"), style = MaterialTheme.typography.bodySmall)
                val values = rows.value.orEmpty()
                // Converts the position on the page into a position in the whole list. Page 1 with
                // visible index 3 gives 43, the index written back when an action changes.
                values.drop(page * pageSize).take(pageSize).forEachIndexed { visibleIndex, row ->
                    val index = (page * pageSize) + visibleIndex
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(row.contact.name.ifBlank { row.contact.company }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The enum constant's name becomes part of the text key, for
                                // example contact_action_SKIP.
                                Text(text.get("contact_action_${row.action}"), style = MaterialTheme.typography.bodySmall)
                                Text(row.contact.numbers.joinToString(", ") { it.number }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Box {
                                var expanded by remember { mutableStateOf(false) }
                                OutlinedButton(onClick = { expanded = true }, enabled = !model.busy) { Text(text.get("contact_action_${row.action}")) }
                                DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                                    // Merging needs a duplicate to merge into. The list is copied
                                    // and replaced rather than changed in place, so the new state
                                    // value triggers recomposition.
                                    DesktopContactImportAction.entries.forEach { action -> DropdownMenuItem(text = { Text(text.get("contact_action_${action}")) }, enabled = row.duplicateId != null || action != DesktopContactImportAction.MERGE, onClick = { rows.value = values.toMutableList().also { it[index] = row.copy(action = action) }; expanded = false }) }
                                }
                            }
                        }
                    }
                }
                ContactPagination(page = page, count = values.size, t = text) { page = it }
            }
            // Shown in both stages, whether the read or the preview build failed.
            if (invalid.value) Text(text.get("contacts_invalid"), color = MaterialTheme.colorScheme.error)
        }
    }, {
        // The confirm action builds the preview in the first stage and imports in the second; see
        // confirmContactImport.
        confirmContactImport(model, dismiss, rows, table, mapping, invalid)
    })
}

/**
 * Shared by the contact list, the import preview and the pagination bar.
 */
private val CONTACTS_PAGE_SIZE = 40

// Turns a raw type list such as "WORK;VOICE" into translated labels; unknown lists are returned unchanged.
fun desktopContactLabel(raw: String, text: DesktopText): String {
    // Type lists are split on commas and semicolons. For example, "CELL,PREF,CELL" drops PREF,
    // removes the duplicate and gives the cell label once.
    val types = raw.split(',', ';').map { it.trim() }
    val known = mapOf("WORK" to "contacts_type_work", "CELL" to "contacts_type_cell", "HOME" to "contacts_type_home", "FAX" to "contacts_type_fax")
    // If no part is a known type, the raw text is returned as typed, so a custom label such as
    // "Office" is left as is.
    if (types.none { it.uppercase(Locale.ROOT) in known }) return raw
    // Known types are translated and unknown ones kept. "cell;x-custom" becomes the cell label, "
    // / ", then x-custom; matching ignores case through Locale.ROOT.
    return types.filterNot { it.uppercase(Locale.ROOT) in setOf("VOICE", "PREF") }.map { type -> known[type.uppercase(Locale.ROOT)]?.let(text::get) ?: type }.distinct().joinToString(" / ")
}

// Shown only when the list holds more than one page.
@Composable
private fun ContactPagination(page: Int, count: Int, t: DesktopText, onPage: (Int) -> Unit) {
    // Returns early, so short lists get no page text or buttons.
    if (count <= CONTACTS_PAGE_SIZE) return
    // Shows the first and last numbers on the page and the total. Page 1 of 95 gives 41 to 80 of
    // 95, and page 2 gives 81 to 95, capped by min.
    Text(t.get("contacts_page", page * CONTACTS_PAGE_SIZE + 1, min(count, (page + 1) * CONTACTS_PAGE_SIZE), count), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { onPage(page - 1) }, enabled = page > 0) { Text(t.get("contacts_previous")) }
        // Next is enabled only while another page starts before the end. With 80 entries on page
        // 1, 2 × 40 = 80 is not below 80, so it is disabled.
        OutlinedButton(onClick = { onPage(page + 1) }, enabled = (page + 1) * CONTACTS_PAGE_SIZE < count) { Text(t.get("contacts_next")) }
    }
}

// A labelled button that opens a menu of values; each menu item is tagged "<tag>-<value>".
@Composable
private fun <T> ContactDropdown(
    label: String,
    selected: T,
    values: List<T>,
    text: (T) -> String,
    tag: String = "contact-dropdown",
    choose: (T) -> Unit,
) {
    // Each dropdown keeps its own open state; picking a value closes the menu before calling
    // choose.
    var expanded by remember { mutableStateOf(false) }
    // A blank label shows no caption above the button.
    if (label.isNotBlank()) Text(label, style = MaterialTheme.typography.bodySmall)
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.testTag(tag)) {
            Text(text(selected))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            values.forEach { value ->
                DropdownMenuItem(
                    text = { Text(text(value)) },
                    onClick = {
                        expanded = false
                        choose(value)
                    },
                    modifier = Modifier.testTag("$tag-$value"),
                )
            }
        }
    }
}

/**
 * These small accessors let the load, preview and confirm helpers read and write the dialog's
 * state holders outside composition.
 */
private fun getTable(table: MutableState<DesktopCsvTable?>): DesktopCsvTable? = table.value

private fun setTable(table: MutableState<DesktopCsvTable?>, value: DesktopCsvTable?) {
    table.value = value
}

internal fun getMapping(mapping: MutableState<List<DesktopCsvColumn>>): List<DesktopCsvColumn> = mapping.value

internal fun setMapping(mapping: MutableState<List<DesktopCsvColumn>>, list: List<DesktopCsvColumn>) {
    mapping.value = list
}

private fun getRows(rows: MutableState<List<DesktopContactImportRow>?>): List<DesktopContactImportRow>? = rows.value

internal fun setRows(rows: MutableState<List<DesktopContactImportRow>?>, list: List<DesktopContactImportRow>?) {
    rows.value = list
}

private fun setError(error: MutableState<Boolean>, value: Boolean) {
    error.value = value
}

private fun getReadRevision(readRevision: MutableState<Int>): Int = readRevision.value

private fun setReadRevision(readRevision: MutableState<Int>, value: Int) {
    readRevision.value = value
}

/**
 * Reads a contact file into the import dialog's states. All stage data is cleared first, so the
 * dialog goes back to file choice while the read runs. The file may yield a CSV table, contacts
 * ready for preview, or both, and each present result is applied.
 */
internal fun loadContactImport(
    model: DesktopModel,
    table: MutableState<DesktopCsvTable?>,
    mapping: MutableState<List<DesktopCsvColumn>>,
    rows: MutableState<List<DesktopContactImportRow>?>,
    error: MutableState<Boolean>,
    readRevision: MutableState<Int>,
    charset: MutableState<String>,
    path: Path,
) {
    setTable(table, null)
    setMapping(mapping, emptyList())
    setRows(rows, null)
    setError(error, false)
    // Each call takes a new revision. For example, if the encoding is changed while a read at
    // revision 1 is pending, the new read gets 2, and the first read's callbacks are ignored.
    setReadRevision(readRevision, getReadRevision(readRevision) + 1)
    // Results of an older read are ignored once a newer one has started.
    val revision = getReadRevision(readRevision)
    // The first callback reports failure and the second delivers the results. Both compare the
    // revision captured here with the current one before writing state.
    model.readContactFile(path, Charset.forName(charset.value), {
        if (revision == getReadRevision(readRevision)) {
            setError(error, true)
        }
    }, { contacts, csv ->
        if (revision == getReadRevision(readRevision)) {
            setTable(table, csv)
            // A table gets a freshly guessed mapping; without a table the mapping stays empty.
            setMapping(mapping, csv?.let(DesktopContactsCsv::guess).orEmpty())
            // When the file yields contacts directly, the rows are set and the dialog goes
            // straight to the preview stage.
            setRows(rows, contacts?.let { DesktopContactImport.preview(model.contacts, it) })
            setError(error, false)
        }
    })
}

/**
 * Turns the current table and mapping into preview rows matched against the existing contacts.
 * Nothing happens while the model is busy or before a table is loaded.
 */
internal fun buildContactPreview(
    model: DesktopModel,
    table: MutableState<DesktopCsvTable?>,
    mapping: MutableState<List<DesktopCsvColumn>>,
    rows: MutableState<List<DesktopContactImportRow>?>,
    error: MutableState<Boolean>,
) {
    if (model.busy) return
    val csv = getTable(table) ?: return
    // If converting or previewing throws, rows is left unchanged, so the dialog stays at mapping
    // and only the invalid flag is set.
    try {
        setRows(
            rows,
            DesktopContactImport.preview(
                model.contacts,
                DesktopContactsCsv.contacts(csv, getMapping(mapping)),
            ),
        )
        setError(error, false)
    } catch (e: Exception) {
        setError(error, true)
    }
}

/**
 * Confirm action for the import dialog; which stage is active decides what it does.
 */
private fun confirmContactImport(
    model: DesktopModel,
    dismiss: () -> Unit,
    rows: MutableState<List<DesktopContactImportRow>?>,
    table: MutableState<DesktopCsvTable?>,
    mapping: MutableState<List<DesktopCsvColumn>>,
    error: MutableState<Boolean>,
) {
    // Without rows it builds the preview. With rows it imports, but only when the model is idle
    // and some row is not SKIP, the same rule as the Import button.
    if (getRows(rows) == null) {
        buildContactPreview(model, table, mapping, rows, error)
    } else if (!model.busy && getRows(rows)?.any { it.action != DesktopContactImportAction.SKIP } == true) {
        model.importContacts(getRows(rows).orEmpty(), dismiss)
    }
}

/**
 * Creates a Swing file chooser whose labels are taken from the desktop texts.
 * The labels are global UIManager defaults, so they are set before the chooser is built.
 */
fun desktopFileChooser(text: DesktopText): JFileChooser {
    val keys = mapOf(
        "openButtonText" to "open",
        "openDialogTitleText" to "open",
        "openButtonToolTipText" to "open",
        "saveButtonText" to "save",
        "saveDialogTitleText" to "save",
        "saveButtonToolTipText" to "save",
        "lookInLabelText" to "look_in",
        "saveInLabelText" to "save_in",
        "fileNameLabelText" to "file_name",
        "filesOfTypeLabelText" to "file_type",
        "acceptAllFileFilterText" to "all_files",
        "upFolderToolTipText" to "up",
        "homeFolderToolTipText" to "home",
        "newFolderToolTipText" to "new_folder",
        "newFolderActionLabelText" to "new_folder",
        "listViewButtonToolTipText" to "list",
        "listViewActionLabelText" to "list",
        "detailsViewButtonToolTipText" to "details",
        "detailsViewActionLabelText" to "details",
        "fileNameHeaderText" to "name",
        "fileSizeHeaderText" to "size",
        "fileTypeHeaderText" to "type",
        "fileDateHeaderText" to "modified",
    )
    // Each Swing key gets the text stored under desktop_file_ plus its resource name; for example,
    // FileChooser.openButtonText uses desktop_file_open.
    keys.forEach { (key, resource) ->
        UIManager.put("FileChooser.$key", text.get("desktop_file_$resource"))
    }
    // Both cancel strings reuse the general cancel text rather than a desktop_file_ key.
    listOf("cancelButtonText", "cancelButtonToolTipText").forEach { key ->
        UIManager.put("FileChooser.$key", text.get("ac_cancel"))
    }
    // updateUI is called after the locale is set so that the look-and-feel delegate is installed
    // again and reads the defaults put above.
    return JFileChooser().apply {
        locale = text.locale()
        updateUI()
    }
}

/**
 * Round badge with the upper-cased first letter of the name, falling back to the company. The
 * 999.dp radius exceeds half the 42.dp size, so the shape is a circle.
 */
@Composable
private fun ContactAvatar(contact: DesktopContact) {
    val color = MaterialTheme.colorScheme.primaryContainer
    Box(Modifier.size(42.dp).background(color, RoundedCornerShape(999.dp)), contentAlignment = Alignment.Center) {
        val text = contact.name.ifBlank { contact.company }.trim().take(1).uppercase()
        // "#" stands in when both name and company are blank.
        Text(text.ifBlank { "#" }, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    }
}

/** A new contact: a fresh id not yet in the list, so the editor treats it as new. */
internal fun desktopBlankContact(): DesktopContact = DesktopContact(name = "")

/** Asks where to save the vCard export and writes it there; one chooser at a time. */
private fun runExport(
    scope: CoroutineScope,
    choosing: MutableState<Boolean>,
    chooseFile: suspend (DesktopFileDialogs.Mode, DesktopText, String, String) -> Path?,
    t: DesktopText,
    model: DesktopModel,
    exporting: MutableState<Boolean>,
) {
    // Returns at once if a chooser is already open, so repeated clicks open only one save dialog.
    if (choosing.value) return
    choosing.value = true
    scope.launch {
        // finally clears the flag even if the chooser throws or the coroutine is cancelled.
        val path = try {
            chooseFile(DesktopFileDialogs.Mode.SAVE, t, t["contacts_export"], "contacts.vcf")
        } finally {
            choosing.value = false
        }
        // A cancelled chooser returns null and the export dialog stays open; a chosen path is
        // written and then the dialog closes.
        if (path != null) {
            model.exportContacts(path)
            exporting.value = false
        }
    }
}

/**
 * Small composables that each show one fixed translated label for the import dialog's buttons.
 */
@Composable private fun importLabel(text: DesktopText) = Text(text["contacts_import"])
@Composable private fun chooseFileLabel(text: DesktopText) = Text(text["contacts_choose_file"])
@Composable private fun buildPreviewLabel(text: DesktopText) = Text(text["contacts_build_preview"])
