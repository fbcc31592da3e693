/*
 * Shows an autostart switch backed by the platform startup API, with a launch hint when autostart
 * is unavailable and an error line after a failed change.
 */
package pl.aldemex.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun DesktopStartupSettings(
    model: DesktopModel,
    autostart: AutostartPlatform = DesktopPlatforms.current.startup
) {
    // A throwing read starts the switch off rather than failing.
    var enabled by remember { mutableStateOf(runCatching { autostart.enabled() }.getOrDefault(false)) }
    var failed by remember { mutableStateOf(false) }
    val available = remember { autostart.available() }
    // If already on, the switch stays usable while unavailable so it can be turned off; it is
    // locked while the model is busy.
    DesktopToggle(
        model.text["desktop_autostart"], enabled, "desktop-autostart", (available || enabled) && !model.busy,
        onChange = {
        failed = runCatching {
            autostart.setEnabled(it)
            // Shows the reread state, not the requested one; a throw in either call sets failed,
            // and a later success clears it.
            enabled = autostart.enabled()
        }.isFailure
    })
    if (!available) Text(
        when (DesktopPlatforms.current) {
            is WindowsDesktopPlatform ->
                if (model.settings.language == "pl")
                    "Uruchom bitCaller.exe z zainstalowanego lub kompletnego przenośnego katalogu aplikacji."
                else
                    "Start bitCaller.exe from the installed or complete portable application folder."
            else -> model.text["desktop_autostart_packaged"]
        },
        style = MaterialTheme.typography.bodySmall)
    if (failed) {
        Text(model.text["desktop_autostart_failed"], color = MaterialTheme.colorScheme.error)
    }
}
