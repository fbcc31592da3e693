package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Suppress("LongMethod", "LongParameterList")
@Composable
private fun ContactDialDialog(
    model: DesktopModel,
    contact: DesktopContact,
    dismiss: () -> Unit,
) {
    val text = model.text
    val number = remember {
        // Preselects the first number that has a key, so the chosen number can be dialled; falls
        // back to empty when no number has one.
        mutableStateOf(contact.numbers.firstOrNull { DesktopContactNumbers.key(it.number) != null }?.number.orEmpty())
    }
    val accountId = remember {
        // Prefers the outgoing preview account, else the first account; stays null with no
        // accounts, which keeps confirm disabled.
        mutableStateOf<String?>(model.outgoingPreviewAccountId ?: model.accounts.firstOrNull()?.id)
    }
    val confirm = remember(model, dismiss) {
        {
            // Repeats the checks behind the button's enabled flag, so confirming through the
            // dialog never dials while not ready or busy, or with an unusable number.
            if (model.call.ready && !model.busy && DesktopContactNumbers.key(number.value) != null) {
                accountId.value?.let { selectedAccountId ->
                    model.dialContact(number.value, selectedAccountId)
                    dismiss()
                }
            }
        }
    }
    DesktopDialog(
        dismiss = dismiss,
        confirmAction = {
            val confirmEnabled = model.call.ready &&
                !model.busy &&
                accountId.value != null &&
                DesktopContactNumbers.key(number.value) != null
            val confirmCall = remember(model, dismiss) {
                {
                    // Reads the selection state when clicked, so the remembered lambda still dials
                    // the current choice.
                    accountId.value?.let { model.dialContact(number.value, it) }
                    dismiss()
                }
            }
            TextButton(
                onClick = confirmCall,
                modifier = Modifier.testTag("contact-dial-confirm"),
                enabled = confirmEnabled,
            ) {
                Text(text.get("action_call"))
            }
        },
        cancelAction = {
            TextButton(onClick = dismiss) {
                Text(text.get("action_cancel"))
            }
        },
        title = {
            Text(text = contact.name.ifBlank { contact.company })
        },
        content = {
            Column(
                modifier = Modifier.width(470.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text.get("contacts_select_number"), style = MaterialTheme.typography.titleMedium)
                contact.numbers.forEachIndexed { index, candidate ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = number.value == candidate.number,
                            onClick = remember(candidate) { { number.value = candidate.number } },
                            modifier = Modifier.testTag("contact-dial-number-$index"),
                            enabled = DesktopContactNumbers.key(candidate.number) != null,
                        )
                        // Drops a blank label or number so no stray separator remains.
                        Text(listOf(desktopContactLabel(candidate.label, text), candidate.number).filter(String::isNotBlank).joinToString(" · "))
                    }
                }
                Text(text.get("ac_call_using"), style = MaterialTheme.typography.titleMedium)
                model.accounts.forEach { account ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = accountId.value == account.id,
                            onClick = remember(account) { { accountId.value = account.id } },
                            modifier = Modifier.testTag("contact-dial-account-${account.id}"),
                        )
                        Text(model.accountName(account))
                    }
                }
                // Explains why the call button stays disabled.
                if (!model.call.ready) {
                    Text(text.get("pr_not_registered"))
                }
            }
        },
        onConfirm = confirm,
    )
}
