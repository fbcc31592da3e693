package pl.aldemex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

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
    var expanded by remember { mutableStateOf(false) }
    // A blank label adds no Text at all.
    if (label.isNotBlank()) Text(label, style = MaterialTheme.typography.bodySmall)
    // The Box anchors the menu to the button, so it opens below the button and not at the parent's
    // origin.
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.testTag(tag)) {
            Text(text(selected))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Item tags use the value's toString(), not text(value), so values with equal strings
            // get the same tag.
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
