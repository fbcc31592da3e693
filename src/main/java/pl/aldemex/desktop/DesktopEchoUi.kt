/*
 * Shows the echo cancellation switch with a note under it; toggling saves a copy of the current
 * settings with only that flag changed.
 */
package pl.aldemex.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun DesktopEchoSettings(model: DesktopModel) {
    val text = model.text
    // Disabled while the model is busy or a call is active; the callback is remembered per model,
    // so recomposition keeps the same lambda.
    DesktopToggle(
            label = text["desktop_echo_cancellation"],
            checked = model.settings.echoCancellation,
            tag = "echo-cancellation",
            enabled = !model.busy && !model.call.inCall,
            onChange = remember(model) {
                { enabled: Boolean -> model.saveSettings(model.settings.copy(echoCancellation = enabled)) }
            },
    )
    Text(
            text = text["desktop_echo_note"],
            style = MaterialTheme.typography.bodySmall,
    )
}
