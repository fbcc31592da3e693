package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Dialog for adding a new contact or editing an existing one: name, company, phone numbers and note.
@Composable
internal fun ContactEditor(model: DesktopModel, original: DesktopContact, dismiss: () -> Unit) {
  val t = model.text
  val focus = remember { FocusRequester() }
  // A contact whose id is not in the list yet is new, which switches the title and confirm text
  // between add and edit.
  val existing = model.contacts.any { it.id == original.id }
  var name by remember { mutableStateOf(original.name) }
  var company by remember { mutableStateOf(original.company) }
  var note by remember { mutableStateOf(original.note) }
  // A contact with no numbers still shows one blank row to type into. Blank rows are dropped on
  // save, so leaving it untouched saves an empty list.
  var numbers by remember { mutableStateOf(original.numbers.ifEmpty { listOf(DesktopContactNumber(number = "")) }) }
  // Remembered once per model, original and dismiss, yet the lambda reads the delegated state when
  // clicked, so it saves the latest edits rather than the values from when it was created.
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
  DesktopDialog(
    onDismiss = dismiss,
    confirmButton = {
      TextButton(
        onClick = save,
        modifier = Modifier.testTag("contact-save"),
        enabled = !model.busy && (name.isNotBlank() || company.isNotBlank())
      ) { Text(t[if (existing) "contacts_save" else "contacts_add"]) }
    },
    dismissButton = { TextButton(onClick = dismiss) { Text(t["cancel"]) } },
    title = { Text(if (existing) t["contacts_edit"] else t["contacts_add"]) },
    content = {
      Column(Modifier.width(540.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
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
              // Rows are removed by position, and every field's test tag carries that index, so
              // the tags shift after a removal.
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
        // At most 32 number rows. Adding is disabled once that many exist, blank ones included.
        OutlinedButton(
            onClick = { numbers = numbers + DesktopContactNumber(number = "") },
            modifier = Modifier.testTag("contact-add-number"),
            enabled = numbers.size < 32) { Text(t["contacts_add_number"]) }
        OutlinedTextField(
            note,
            { note = it.take(16384) },
            label = { Text(t["contacts_note"]) },
            modifier = Modifier.fillMaxWidth().testTag("contact-note"))
      }
    },
    save,
    focus,
  )
}
