/*
 * Compose UI for microphone access and input level. The access notice reports denied access and
 * opens the platform's microphone privacy settings, and shows an error if that call throws. The
 * settings entry reads the model and passes plain values and callbacks to the controls. The
 * controls keep a local slider value while the user drags and report the rounded percent only when
 * dragging ends.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
internal fun DesktopMicrophoneAccessNotice(
    text: DesktopText,
    openSettings: () -> Unit = { DesktopPlatforms.current.audio.openMicrophonePrivacySettings() },
) {
    // Each press sets this from that press's outcome, so a later successful press hides the error
    // text again.
    var failed by remember { mutableStateOf(false) }
    // Remembered per openSettings, so the click handler is rebuilt only when a different callback
    // is passed.
    val open = remember(openSettings) {
        { failed = runCatching { openSettings() }.isFailure }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text["desktop_windows_microphone_denied"],
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("windows-microphone-denied"),
        )
        OutlinedButton(
            onClick = open,
            modifier = Modifier.testTag("windows-microphone-settings"),
        ) {
            Text(text["desktop_windows_microphone_settings"])
        }
        if (failed) {
            Text(
                text["desktop_error"],
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("windows-microphone-settings-error"),
            )
        }
    }
}

@Composable
fun DesktopMicrophoneSettings(model: DesktopModel) {
    // Keying on the input device drops all remembered slider state when the device changes, so the
    // slider starts again from the new device's reported volume.
    key(model.settings.inputDevice) {
        DesktopMicrophoneControls(
            text = model.text,
            automatic = model.settings.automaticMicrophoneLevel,
            volumePercent = model.microphoneVolumePercent,
            enabled = !model.busy && !model.call.inCall && !model.wavMode,
            automaticUnavailable = model.microphoneLevelUnavailable,
            onAutomaticChange = remember(model) {
                { value -> model.saveSettings(model.settings.copy(automaticMicrophoneLevel = value)) }
            },
            onVolumeChange = remember(model) { model::setMicrophoneVolume },
        )
    }
}

@Composable
fun DesktopMicrophoneControls(
    text: DesktopText,
    automatic: Boolean,
    volumePercent: Int?,
    enabled: Boolean,
    automaticUnavailable: Boolean,
    onAutomaticChange: (Boolean) -> Unit,
    onVolumeChange: (Int) -> Unit,
) {
    // The enabled check here means the model is never asked to save settings while the controls
    // are disabled, whatever the toggle itself does.
    val changeAutomatic = remember(enabled, onAutomaticChange) {
        { value: Boolean -> if (enabled) onAutomaticChange(value) }
    }
    DesktopToggle(
        text["desktop_microphone_automatic"],
        automatic,
        "microphone-automatic",
        enabled = enabled,
        onChange = changeAutomatic,
    )
    Text(text["desktop_microphone_automatic_note"], style = MaterialTheme.typography.bodySmall)
    // The warning appears only while automatic level is switched on and the level cannot be
    // controlled.
    if (automatic && automaticUnavailable) {
        Text(
            text["desktop_microphone_level_unavailable"],
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("microphone-automatic-unavailable"),
        )
    }
    val label = text["desktop_microphone_level"]
    // A null percent means no volume is known, so a note replaces the slider.
    if (volumePercent == null) {
        Text(label)
        Text(
            text["desktop_microphone_volume_unavailable"],
            modifier = Modifier.testTag("microphone-volume-unavailable"),
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // The local value resets to the reported percent whenever that percent or enabled changes,
        // so an unfinished drag is discarded when the controls become disabled.
        var value by remember(volumePercent, enabled) { mutableStateOf(volumePercent.toFloat()) }
        Text(
            "$label · ${value.roundToInt()} %",
            modifier = Modifier.testTag("microphone-volume-value"),
        )
        // Drags are ignored while disabled, so the shown value stays at the reported percent.
        val change = { next: Float -> if (enabled) value = next }
        // Reports the new volume only once dragging ends and only when it differs.
        val finish = {
            if (
                enabled &&
                value.roundToInt() != volumePercent
            ) {
                // For example, dragging from 40 to 62.6 reports 63, while stopping at 40.3 rounds
                // back to 40 and reports nothing.
                onVolumeChange(value.roundToInt().coerceIn(0, 100))
            }
        }
        // With 99 steps over 0 to 100 the slider has 101 positions, one per whole percent.
        Slider(
            value = value.coerceIn(0f, 100f),
            onValueChange = change,
            enabled = enabled,
            valueRange = 0f..100f,
            steps = 99,
            onValueChangeFinished = finish,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("microphone-volume")
                .semantics { contentDescription = label },
        )
    }
    // This note is shown whether or not a volume is known.
    Text(text["desktop_microphone_volume_note"], style = MaterialTheme.typography.bodySmall)
}
