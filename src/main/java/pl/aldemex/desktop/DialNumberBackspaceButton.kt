/*
 * A 56 dp backspace control for the dial number field: a tap deletes the character before the
 * cursor and a long press clears the whole number. Each edit is computed by DesktopDialEditor and
 * then handed to applyEditorValue, together with the model, field, suggestion-dismissed flag and
 * chosen index.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import pl.aldemex.sip.ui.PhoneIcon
import pl.aldemex.sip.ui.PhoneSymbol

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda is expected. The MutableState holders belong to the caller, so edits made here show up
 * wherever those states are read.
 */
private class DialNumberBackspaceButton(
    private val text: DesktopText,
    private val model: DesktopModel,
    private val field: MutableState<TextFieldValue>,
    private val suggestionsDismissed: MutableState<Boolean>,
    private val chosen: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Setting canFocus to false keeps the button out of focus traversal. The enabled flag
        // follows the field text, so both gestures are ignored while the number is empty.
        Box(
            modifier =
                Modifier
                    .size(56.dp)
                    .testTag("backspace")
                    .focusProperties { canFocus = false }
                    .combinedClickable(
                        enabled = field.value.text.isNotEmpty(),
                        role = Role.Button,
                        onLongClickLabel = text["ca_clear_number"],
                        onLongClick = { applyEditorValue(model, field, suggestionsDismissed, chosen, DesktopDialEditor.setTextCursorAtEnd("")) },
                        onClick = {
                            val value = currentEditorValue(field)
                            applyEditorValue(model, field, suggestionsDismissed, chosen, DesktopDialEditor.deleteBeforeCursor(value))
                        },
                    )
                    .semantics { contentDescription = text["ca_delete_character"] },
            contentAlignment = Alignment.Center,
        ) {
            // Dimmed while there is nothing to delete.
            PhoneIcon(
                symbol = PhoneSymbol.DELETE,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (field.value.text.isEmpty()) 0.38f else 1f),
            )
        }
    }
}
