package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Accounts list that swaps to a single account's details when one is chosen; dialogs for add,
 * import, credentials and delete are drawn over whichever view is showing.
 */
@Composable
internal fun DesktopAccountsScreen(
    model: DesktopModel,
    showHeader: Boolean = true,
    onDetailBackChanged: (() -> Unit) -> Unit = {},
) {
    var addAccount by remember { mutableStateOf(false) }
    var importCode by remember { mutableStateOf(false) }
    var accountDetails by remember { mutableStateOf<String?>(null) }
    var deleteAccount by remember { mutableStateOf<DesktopAccount?>(null) }
    var credentialsAccount by remember { mutableStateOf<DesktopAccount?>(null) }
    // Back handler supplied by the details view, null until that view attaches one; it keys the
    // focus effect below.
    var detailBack by remember { mutableStateOf<(() -> Unit)?>(null) }
    val detailFocus = remember { FocusRequester() }
    val call = model.call
    // Reruns whenever the details view attaches a new back handler, so focus moves to the freshly
    // shown view.
    LaunchedEffect(detailBack) {
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos { }
        detailFocus.requestFocus()
    }
    // If the chosen account is removed from the model, this is null and the list shows again
    // without clearing the id.
    val detail = model.accounts.firstOrNull { it.id == accountDetails }
    if (detail != null) {
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(detailFocus)
                .onPreviewKeyEvent { event ->
                    if (settingsBackKey(event)) {
                        // The back key is consumed even when no handler is attached yet, so it
                        // never reaches outer handlers while details are open.
                        detailBack?.invoke()
                        true
                    } else {
                        false
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The handler is passed upward too, so an enclosing screen can route its own back
            // action into the details view.
            DesktopAccountDetails(
                model,
                detail,
                onBackAttached = { callback ->
                    detailBack = callback
                    onDetailBackChanged(callback)
                },
            ) { model.dismissMessage(); accountDetails = null }
        }
    } else {
        // The same focus requester is attached here so focus returns to the list after leaving
        // details.
        DesktopPage(
            Modifier.focusRequester(detailFocus),
            actions = {
                val account = model.accounts.firstOrNull { it.id == model.outgoingPreviewAccountId }
                    ?: model.accounts.firstOrNull()
                if (account != null) {
                    Button(
                        onClick = {
                            if (model.accountConnected(account.id)) model.disconnect(account) else model.connect(account)
                        },
                        modifier = Modifier.fillMaxWidth().testTag("account-connection"),
                        enabled = model.canManageAccounts,
                    ) { AccountConnectionLabel(model, account) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AccountActions(model, onAddAccount = { addAccount = true }, onImport = { importCode = true })
                }
            },
        ) {
            DesktopMessage(model)
            if (showHeader) {
                Text(model.text["ac_sip_accounts"], style = MaterialTheme.typography.headlineMedium)
            }
            if (model.accounts.isEmpty()) Text(model.text["ca_no_saved_accounts"])
            model.accounts.forEach { account ->
                Card(Modifier.fillMaxWidth()) {
                    AccountCardContent(
                        model, account, call,
                        onEditCredentials = { credentialsAccount = it },
                        onShowAdvanced = { accountDetails = it.id },
                        onDelete = { deleteAccount = it },
                    )
                }
            }
        }
    }
    if (addAccount) AccountDialog(model) { addAccount = false }
    credentialsAccount?.let { account ->
        DesktopCredentialEditor(model, account) { credentialsAccount = null }
    }
    if (importCode) ImportDialog(model, { importCode = false })
    deleteAccount?.let { account ->
        DesktopDialog(
            { deleteAccount = null },
            confirmButton = {
                TextButton({ model.delete(account); deleteAccount = null }) {
                    ConfirmDeleteLabel(model)
                }
            },
            dismissButton = { TextButton({ deleteAccount = null }) { CancelLabel(model) } },
            title = { Text(model.text["ca_delete_account", account.displayName()]) },
            onConfirm = { if (!model.busy) { model.delete(account); deleteAccount = null } },
        )
    }
}
