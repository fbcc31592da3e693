package pl.aldemex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// A labelled dropdown for picking an audio device; an empty selection means the default device.
@Composable
fun DeviceChoice(
    label: String,
    selected: String,
    devices: List<AudioDevice>,
    text: DesktopText,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Text(label)
    // The menu is anchored to the button's top-left corner inside this box.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            val selectedLabel = when {
                // Both a blank value and the literal "default" show the default label. A name
                // missing from devices, or one with a blank description, shows the unavailable
                // label instead of the raw name.
                selected.isBlank() || selected == "default" -> text.get("desktop_audio_default")
                else -> devices.firstOrNull { it.name == selected }?.description?.takeIf(String::isNotBlank)
                    ?: text.get("desktop_audio_selected_unavailable")
            }
            Text(selectedLabel)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The default entry always comes first and reports an empty string, never "default".
            DropdownMenuItem(
                text = { Text(text.get("desktop_audio_default")) },
                onClick = { expanded = false; onSelect("") },
            )
            // Devices without a description are labelled by their 1-based position and name, so
            // the third such device reads "3. name".
            devices.forEachIndexed { index, device ->
                DropdownMenuItem(
                    text = { Text(device.description?.takeIf(String::isNotBlank) ?: "${index + 1}. ${device.name}") },
                    onClick = { expanded = false; onSelect(device.name) },
                )
            }
        }
    }
}
