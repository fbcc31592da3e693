package pl.aldemex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Account choice control: an outlined button that opens a dropdown listing the outgoing accounts.
@Composable
fun AccountChoice(model: DesktopModel) {
    var expanded by remember { mutableStateOf(false) }
    // Null when no account matches the preview id; the label then falls back to the plain
    // ac_call_using text.
    val account = model.accounts.firstOrNull { it.id == model.outgoingPreviewAccountId }
    Box(contentAlignment = Alignment.TopStart) {
        // The menu opens only when model.requireAccount() returns false, and the button is
        // disabled while the model is busy.
        OutlinedButton(
            onClick = { if (!model.requireAccount()) expanded = true },
            modifier = Modifier.testTag("call-account-choice"),
            enabled = !model.busy,
        ) {
            Text(account?.let { model.text.get("ac_call_using_choice", model.accountName(it)) } ?: model.text.get("ac_call_using"))
        }
        // Choosing an item closes the menu before the selection reaches the model.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            model.accounts.forEach { candidate ->
                DropdownMenuItem(
                    text = { Text(model.accountName(candidate)) },
                    onClick = { expanded = false; model.selectOutgoingAccount(candidate.id) },
                    modifier = Modifier.testTag("outgoing-${candidate.id}"),
                )
            }
        }
    }
}
