package pl.aldemex.desktop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun DesktopMessage(model: DesktopModel, compact: Boolean = false) {
    // With no message the composable emits nothing at all.
    val message = model.message ?: return
    val isSuccess = model.messageIsSuccess
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier.testTag(if (isSuccess) "message-success" else "message-error"),
        shape = shape,
        color = if (isSuccess) Color(0xFFD7F4DC) else MaterialTheme.colorScheme.errorContainer,
        contentColor = if (isSuccess) {
            Color(0xFF12391D)
        } else {
            MaterialTheme.colorScheme.onErrorContainer
        },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = if (compact) 2.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text only the width left after the buttons, so long messages
            // ellipsize instead of pushing the buttons out.
            Text(
                message,
                Modifier
                    .weight(1f)
                    .testTag("message"),
                maxLines = if (compact) 1 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            )
            // The audio settings shortcut appears only outside a call, and only when the message
            // text equals one of the two looked-up strings, so the match follows the current text
            // table.
            if (
                !model.call.inCall &&
                message in
                    listOf(
                        model.text["desktop_echo_failed"],
                        model.text["desktop_microphone_level_unavailable"],
                    )
            ) {
                TextButton(
                    onClick = { model.openSettings(DesktopSettingsPage.AUDIO) },
                    modifier = Modifier.testTag("message-audio-settings"),
                ) { DesktopMessageAudioLabel(model) }
            }
            // Keyed on model, so the same click lambda survives recomposition until the model
            // instance changes.
            val settingsAction = remember<() -> Unit>(model) {
                desktopMessageDismissAction(model)
            }
            // In compact mode the button is a fixed 36dp, full-height target with no padding, to
            // fit the thin row.
            TextButton(
                onClick =
                    settingsAction,
                modifier =
                    if (compact) Modifier.width(36.dp).fillMaxHeight() else Modifier,
                contentPadding =
                    if (compact) PaddingValues(0.dp) else ButtonDefaults.TextButtonContentPadding,
            ) {
                DesktopMessageSettingsLabel()
            }
        }
    }
}
