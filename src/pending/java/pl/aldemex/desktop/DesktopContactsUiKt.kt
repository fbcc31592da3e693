package pl.aldemex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import javax.swing.JFileChooser
import javax.swing.UIManager

/**
 * Creates a Swing file chooser whose labels are taken from the desktop texts.
 * The labels are global UIManager defaults, so they are set before the chooser is built.
 */
fun desktopFileChooser(text: DesktopText): JFileChooser {
    // Each FileChooser key maps to a text suffix, and several keys share one. For example,
    // "openButtonText" is read from "desktop_file_open".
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
    // UIManager defaults are global to the JVM, so these labels also apply to any file chooser
    // built later.
    keys.forEach { (key, resource) ->
        UIManager.put("FileChooser.$key", text.get("desktop_file_$resource"))
    }
    listOf("cancelButtonText", "cancelButtonToolTipText").forEach { key ->
        UIManager.put("FileChooser.$key", text.get("ac_cancel"))
    }
    return JFileChooser().apply {
        locale = text.locale()
        // updateUI rebuilds the chooser's UI so it reads the UIManager labels just set and the
        // locale assigned above.
        updateUI()
    }
}

@Composable
private fun ContactAvatar(contact: DesktopContact) {
    val color = MaterialTheme.colorScheme.primaryContainer
    // A 999.dp corner radius on a 42.dp box draws a circle.
    Box(Modifier.size(42.dp).background(color, RoundedCornerShape(999.dp)), contentAlignment = Alignment.Center) {
        // The initial comes from the name, or from the company when the name is blank. For
        // example, name "" and company " orbit" give "O". If both are blank, "#" is shown.
        val text = contact.name.ifBlank { contact.company }.trim().take(1).uppercase()
        Text(text.ifBlank { "#" }, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun ContactEditor(
    model: DesktopModel,
    original: DesktopContact,
    dismiss: () -> Unit,
) {
    val t = LocalDesktopText.current
    // State is remembered without keys. It is read from original once, so later changes to
    // original do not reset what is being edited.
    var name by remember { mutableStateOf(original.name) }
    var company by remember { mutableStateOf(original.company) }
    var note by remember { mutableStateOf(original.note) }
    var numbers by remember {
        // A contact without numbers starts with one empty row so there is always a field to type
        // into. If that row is still blank on save, the filter removes it and the contact is
        // stored with no numbers.
        mutableStateOf(original.numbers.ifEmpty { listOf(DesktopContactNumber()) })
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(t.get(if (original.id.isBlank()) "desktop_contact_new" else "desktop_contact_edit")) },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(t.get("ac_contact_name")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = company,
                    onValueChange = { company = it },
                    label = { Text(t.get("desktop_company")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row {
                    Text(t.get("desktop_numbers"), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    TextButton({ numbers = numbers + DesktopContactNumber() }) { Text(t.get("desktop_add")) }
                }
                // The number list is capped at 240.dp and scrolls on its own inside the 640.dp
                // dialog column.
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    // Each row's callbacks capture its own index. Removing a row keeps every item
                    // when only one is left, so the list never becomes empty and the last row
                    // keeps its text.
                    numbers.forEachIndexed { index, number ->
                        OutlinedTextField(
                            value = number.number,
                            onValueChange = { numbers = numbers.replaceAt(index, number.copy(number = it)) },
                            label = { Text(number.label.ifBlank { t.get("desktop_number") }) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        numbers = numbers.filterIndexed { itemIndex, _ ->
                                            itemIndex != index || numbers.size == 1
                                        }
                                    },
                                ) { Icon(Icons.Filled.Delete, t.get("desktop_remove")) }
                            },
                        )
                    }
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(t.get("desktop_note")) },
                    modifier = Modifier.fillMaxWidth().height(100.dp),
                )
            }
        },
        confirmButton = {
            TextButton({
                // Clicks are ignored while the model is busy, and a contact needs a name or a
                // company. Number rows left blank are dropped and labels and numbers are trimmed,
                // but the note is saved as typed. The dialog is not closed here; dismiss is handed
                // to saveContact instead.
                if (!model.busy && (name.isNotBlank() || company.isNotBlank())) {
                    model.saveContact(
                        original.copy(name = name.trim(), company = company.trim(), numbers = numbers.filter { it.number.isNotBlank() }.map { it.copy(label = it.label.trim(), number = it.number.trim()) }, note = note),
                        dismiss,
                    )
                }
            }) { Text(t.get("act_save")) }
        },
        dismissButton = { TextButton(dismiss) { Text(t.get("act_cancel")) } },
    )
}

@Composable
private fun ContactDialDialog(
    model: DesktopModel,
    contact: DesktopContact,
    dismiss: () -> Unit,
) {
    val t = LocalDesktopText.current
    // The dial target starts as the contact's first number, or empty if there is none.
    var number by remember { mutableStateOf(contact.numbers.firstOrNull()?.number.orEmpty()) }
    val accounts = model.accounts?.active.orEmpty()
    // Without a default account, the selection starts as an empty id.
    var account by remember { mutableStateOf(model.defaultAccount()?.id.orEmpty()) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(t.get("desktop_dial")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it },
                    label = { Text(t.get("desktop_dial_target")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                AccountPickerField(
                    accounts = accounts,
                    selected = account,
                    onSelected = { account = it },
                    t = t,
                    label = t.get("desktop_calling_account"),
                )
            }
        },
        confirmButton = { TextButton({ model.dial(number, account, dismiss) }) { Text(t.get("desktop_dial")) } },
        dismissButton = { TextButton(dismiss) { Text(t.get("act_cancel")) } },
    )
}
