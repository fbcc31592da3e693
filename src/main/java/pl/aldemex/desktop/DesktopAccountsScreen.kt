/*
 * Draws the SIP accounts page and the dialogs that add, import or delete an account.
 * DesktopAccountsScreen keeps in remembered state which page or dialog is open, and swaps the
 * account list for one account's details page when its id is set. The details page passes its back
 * action up through onBackAttached. The screen stores that action, forwards it to
 * onDetailBackChanged and runs it when Escape or Alt+Left is pressed. Every change goes through
 * DesktopModel calls, and the buttons that make changes are disabled while model.busy is true or
 * account management is not allowed.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.InternalNumbers
import pl.aldemex.sip.product.NumberCheckResult
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.SecondCallPolicy
import pl.aldemex.sip.ui.PhoneIcon
import pl.aldemex.sip.ui.PhoneSymbol
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.DisposableEffect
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

@Composable
internal fun DesktopAccountsScreen(
    model: DesktopModel,
    showHeader: Boolean = true,
    onDetailBackChanged: (() -> Unit) -> Unit = {},
) {
    // Each piece of state opens one page or dialog. The details page is chosen by account id, not
    // by the account object, so it reads fresh data from model.accounts on every recomposition.
    var addAccount by remember { mutableStateOf(false) }
    var importCode by remember { mutableStateOf(false) }
    var accountDetails by remember { mutableStateOf<String?>(null) }
    var deleteAccount by remember { mutableStateOf<DesktopAccount?>(null) }
    var credentialsAccount by remember { mutableStateOf<DesktopAccount?>(null) }
    // Holds the back action the details page reported. It is state so that a change restarts the
    // focus effect below.
    var detailBack by remember { mutableStateOf<(() -> Unit)?>(null) }
    val detailFocus = remember { FocusRequester() }
    val call = model.call
    // Runs on first composition and again whenever detailBack changes. The same FocusRequester
    // sits on whichever page is shown, so the list page or the details Box gets keyboard focus.
    LaunchedEffect(detailBack) {
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos { }
        detailFocus.requestFocus()
    }
    // If accountDetails is null, or the account has since been deleted from model.accounts, this
    // is null and the list is shown.
    val detail = model.accounts.firstOrNull { it.id == accountDetails }
    if (detail != null) {
        // onPreviewKeyEvent sees keys before the child text fields do, so Escape leaves the
        // details page even while a field has focus. A back key is consumed even when no callback
        // has been attached yet.
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(detailFocus)
                .onPreviewKeyEvent { event ->
                    if (settingsBackKey(event)) {
                        detailBack?.invoke()
                        true
                    } else {
                        false
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The trailing lambda is the back action: it clears any model message and resets
            // accountDetails, which brings the list back.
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
        // The list page. The actions slot holds the connection button and the add and import
        // buttons.
        DesktopPage(
            Modifier.focusRequester(detailFocus),
            actions = {
                val account = model.accounts.firstOrNull { it.id == model.outgoingPreviewAccountId }
                    ?: model.accounts.firstOrNull()
                if (account != null) {
                    // The connection button targets the outgoing preview account if it is still in
                    // the list, and otherwise the first account. With no accounts there is no
                    // button. The label and the click both branch on accountConnected for that
                    // same account.
                    Button(
                        onClick = {
                            if (model.accountConnected(account.id)) model.disconnect(account) else model.connect(account)
                        },
                        modifier = Modifier.fillMaxWidth().testTag("account-connection"),
                        enabled = model.canManageAccounts,
                    ) { AccountConnectionLabel(model, account) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both actions only set a flag. The dialogs themselves are drawn after the
                    // page body, further down.
                    AccountActions(model, onAddAccount = { addAccount = true }, onImport = { importCode = true })
                }
            },
        ) {
            DesktopMessage(model)
            if (showHeader) {
                Text(model.text["ac_sip_accounts"], style = MaterialTheme.typography.headlineMedium)
            }
            // With an empty list this notice is shown and the forEach below draws no cards.
            if (model.accounts.isEmpty()) Text(model.text["ca_no_saved_accounts"])
            // Each card's callbacks only set this screen's state. Editing and deleting open
            // dialogs, and the details button switches to the details page.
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
    // The dialogs are drawn after both page branches, so they overlay whichever page is showing.
    // Each one clears its own state when dismissed.
    if (addAccount) AccountDialog(model) { addAccount = false }
    credentialsAccount?.let { account ->
        DesktopCredentialEditor(model, account) { credentialsAccount = null }
    }
    if (importCode) ImportDialog(model, { importCode = false })
    // Delete confirmation. The confirm button deletes straight away, while onConfirm first checks
    // that the model is not busy. Both paths clear deleteAccount afterwards, which closes the
    // dialog.
    deleteAccount?.let { account ->
        DesktopDialog(
            { deleteAccount = null },
            confirmButton = {
                TextButton({ model.delete(account); deleteAccount = null }) {
                    ConfirmDeleteLabel(model)
                }
            },
            dismissButton = { TextButton({ deleteAccount = null }) { CancelLabel(model.text) } },
            title = { Text(model.text["ca_delete_account", account.displayName()]) },
            onConfirm = { if (!model.busy) { model.delete(account); deleteAccount = null } },
        )
    }
}

/** Escape, or Alt+Left, leaves an account's details. */
internal fun settingsBackKey(event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown &&
        (event.key == Key.Escape || (event.isAltPressed && event.key == Key.DirectionLeft))

/**
 * The label is read from model.text under the "delete" key, which the account card's delete button
 * also uses.
 */
@Composable internal fun ConfirmDeleteLabel(model: DesktopModel) = Text(model.text["delete"])

/**
 * Reads the same accountConnected state that the connection button's onClick branches on, so the
 * label matches what a click will do.
 */
@Composable
private fun AccountConnectionLabel(model: DesktopModel, account: DesktopAccount) =
    Text(model.text[if (model.accountConnected(account.id)) "disconnect" else "connect"])

@Composable
private fun AccountActions(model: DesktopModel, onAddAccount: () -> Unit, onImport: () -> Unit) {
    // Both buttons are disabled when model.canManageAccounts is false.
    Button(onAddAccount, Modifier.testTag("account-add"), enabled = model.canManageAccounts) { Text(model.text["add_account"]) }
    OutlinedButton(onImport, Modifier.testTag("account-import"), enabled = model.canManageAccounts) { Text(model.text["import_account"]) }
}

/** One account: name, status, server, and its edit, details, default and delete actions. */
@Composable
private fun AccountCardContent(
    model: DesktopModel,
    account: DesktopAccount,
    call: DesktopCore.State,
    onEditCredentials: (DesktopAccount) -> Unit,
    onShowAdvanced: (DesktopAccount) -> Unit,
    onDelete: (DesktopAccount) -> Unit,
) {
    // The card column is tagged with the account id, as are the action buttons below it.
    val t = model.text
    Column(Modifier.fillMaxWidth().padding(12.dp).testTag("account-${account.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(model.accountName(account), style = MaterialTheme.typography.titleMedium)
        Text(desktopAccountState(model, account), style = MaterialTheme.typography.bodySmall)
        DesktopServerDetails(t, account.server, account.port.toString())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing credentials only opens the credential editor, through the parent's state.
            TextButton({ onEditCredentials(account) }, Modifier.testTag("account-edit-${account.id}"), enabled = model.canManageAccounts) { Text(t["edit"]) }
            // The details button has no enabled condition, so details stay reachable even while
            // the model is busy.
            TextButton({ onShowAdvanced(account) }, Modifier.testTag("account-details-${account.id}")) { Text(t["ac_technical_details"]) }
            // The "call using" button is shown only on accounts that are not already the default.
            if (model.defaultAccountId != account.id) {
                TextButton({ model.setDefault(account.id) }, Modifier.testTag("account-default-${account.id}"), enabled = !model.busy) { Text(t["ac_call_using"]) }
            }
            // Delete is also disabled while a call is in progress (call.inCall).
            TextButton({ onDelete(account) }, Modifier.testTag("account-delete-${account.id}"), enabled = model.canManageAccounts && !call.inCall) { Text(t["delete"]) }
        }
    }
}

/**
 * An account's own settings: its label, whether it takes calls and what a second call does, its
 * extension, its numbers and their checks, and its colleagues; colleagues on the LAN are searched
 * for while the page is open.
 */
@Composable
private fun DesktopAccountDetails(
    model: DesktopModel,
    account: DesktopAccount,
    onBackAttached: (() -> Unit) -> Unit,
    back: () -> Unit,
) {
    // internal is read from the account as passed in, so the toggles and stored values follow
    // model updates, while the drafts below do not.
    val t = model.text
    val internal = account.settings.internalNumbers
    // Keyed on account.id, this reports the back action once for each account that is shown.
    LaunchedEffect(account.id) { onBackAttached(back) }
    // Starts the LAN colleague search for this account, and stops it when the page leaves the
    // composition or switches to another account.
    DisposableEffect(account.id) {
        model.browseColleagues(account.id)
        onDispose { model.stopBrowse() }
    }
    // Each draft is remembered with account.id as its key, so switching accounts resets every
    // field and error flag.
    var label by remember(account.id) { mutableStateOf(account.label) }
    var number by remember(account.id) { mutableStateOf("") }
    var numberName by remember(account.id) { mutableStateOf("") }
    var numberInvalid by remember(account.id) { mutableStateOf(false) }
    // The extension draft starts from the stored extension. The other draft entry fields start
    // empty.
    var extension by remember(account.id) { mutableStateOf(internal.extension) }
    var extensionInvalid by remember(account.id) { mutableStateOf(false) }
    var colleague by remember(account.id) { mutableStateOf("") }
    var colleagueName by remember(account.id) { mutableStateOf("") }
    var colleagueInvalid by remember(account.id) { mutableStateOf(false) }
    // The store keeps an extension only when it is valid or internal numbers are off and it is empty.
    val saveInternal: (Boolean) -> Unit = { enabled ->
        val value = extension.trim()
        if ((enabled || value.isNotEmpty()) && !InternalNumbers.validExtension(value)) {
            // Validation runs when turning internal numbers on, or whenever the draft is
            // non-empty. Turning them off with an empty draft saves enabled=false and extension ""
            // without a check. Because the draft extension is saved, the toggle also stores any
            // unsaved edit to the field. If validation fails, nothing is saved.
            extensionInvalid = true
        } else {
            model.updateAccount(account.id) { it.copy(internalNumbers = it.internalNumbers.copy(enabled = enabled, extension = value)) }
        }
    }
    DesktopPage {
        DesktopSubHeader(model.accountName(account), t, back)
        DesktopMessage(model)
        // A number check result is shown only when it belongs to this account.
        // NumberCheckResult.valueOf throws unless check.result exactly matches a constant name.
        model.call.numberCheck?.takeIf { it.accountId == account.id }?.let { check ->
            Text("${check.number} · ${NumberCheckResult.valueOf(check.result).label}", Modifier.testTag("account-number-check"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label is saved, trimmed, only when Save is pressed. Typing changes only the
            // draft.
            OutlinedTextField(label, { label = it }, Modifier.weight(1f).testTag("account-label"), label = { Text(t["ac_account"]) }, singleLine = true)
            TextButton({ model.updateAccount(account.id) { it.copy(label = label.trim()) } }, enabled = !model.busy) { Text(t["save"]) }
        }
        // The toggle saves at once through updateAccount.
        DesktopToggle(t["ac_receives_calls"], account.settings.receivesCalls, "account-receives-calls", !model.busy) { receives ->
            model.updateAccount(account.id) { it.copy(receivesCalls = receives) }
        }
        Text(t["ca_second_incoming_call"])
        // There are two options, each tied to a text key. Picking one saves it at once, and the
        // option matching the stored policy is shown as selected.
        listOf(SecondCallPolicy.NOTIFY to "ca_notify", SecondCallPolicy.BUSY to "ca_busy").forEach { (policy, key) ->
            DesktopOption(t[key], account.settings.secondCallPolicy == policy, "account-second-call-${policy.name}", !model.busy) {
                model.updateAccount(account.id) { it.copy(secondCallPolicy = policy) }
            }
        }
        // This passes saveInternal, so switching the toggle validates and saves the extension
        // draft together with the new state.
        DesktopToggle(t["ac_extensions"], internal.enabled, "account-internal", !model.busy, saveInternal)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any edit clears the error flag, and with it the supporting error text.
            OutlinedTextField(
                extension, { extension = it; extensionInvalid = false }, Modifier.weight(1f).testTag("account-extension"),
                label = { Text(t["ac_extension"]) }, singleLine = true, isError = extensionInvalid,
                supportingText = if (extensionInvalid) { { Text(t["pr_invalid_number"]) } } else null,
            )
            // The check icon reflects the stored confirmation, not the draft.
            if (internal.extensionConfirmed) PhoneIcon(PhoneSymbol.CHECK, t["pr_number_confirmed"], Modifier.testTag("account-extension-confirmed"))
            // Save keeps the stored enabled state and only stores the draft extension.
            TextButton({ saveInternal(internal.enabled) }, Modifier.testTag("account-extension-save"), enabled = !model.busy) { Text(t["save"]) }
            // The check uses the stored extension, not the draft, so an edit must be saved before
            // it can be checked.
            TextButton({ model.checkNumber(account.id, internal.extension, extension = true) }, Modifier.testTag("account-extension-check"), enabled = !model.busy) { Text(t["ac_check_number"]) }
        }
        DesktopToggle(t["desktop_lan_visible"], internal.visibleToColleagues, "account-lan-visible", !model.busy) { visible ->
            model.updateAccount(account.id) { it.copy(internalNumbers = it.internalNumbers.copy(visibleToColleagues = visible)) }
        }
        Text(t["desktop_numbers"], style = MaterialTheme.typography.titleMedium)
        // Each of the account's own numbers is shown as "name · number" with blank parts dropped.
        // For example, name "" and number "123" show as "123".
        account.settings.myNumbers.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOf(entry.name, entry.number).filter(String::isNotBlank).joinToString(" · "), Modifier.weight(1f))
                if (entry.confirmed) PhoneIcon(PhoneSymbol.CHECK, t["pr_number_confirmed"], Modifier.testTag("account-number-confirmed-${entry.number}"))
                TextButton({ model.checkNumber(account.id, entry.number) }, enabled = !model.busy) { Text(t["ac_check_number"]) }
                TextButton({ model.deleteNumber(account.id, entry.number) }, enabled = !model.busy) { Text(t["delete"]) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(numberName, { numberName = it }, Modifier.weight(1f), label = { Text(t["contacts_name"]) }, singleLine = true)
            OutlinedTextField(number, { number = it; numberInvalid = false }, Modifier.weight(1f).testTag("account-number"), label = { Text(t["contacts_number"]) }, singleLine = true, isError = numberInvalid, supportingText = if (numberInvalid) { { Text(t["pr_invalid_number"]) } } else null)
            // The name is trimmed but the number is passed as typed. The last argument is true
            // only when the account has no numbers yet. A true result clears both fields, and a
            // false one marks the number as invalid.
            TextButton(
                { if (model.putNumber(account.id, null, numberName.trim(), number, account.settings.myNumbers.isEmpty())) { number = ""; numberName = "" } else numberInvalid = true },
                enabled = !model.busy && number.isNotBlank(),
            ) { Text(t["contacts_add_number"]) }
        }
        Text(t["ac_colleagues"], style = MaterialTheme.typography.titleMedium)
        // Saved colleagues, each with a delete button tagged by its number.
        internal.directory.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOf(entry.name, entry.number).filter(String::isNotBlank).joinToString(" · "), Modifier.weight(1f))
                TextButton({ model.deleteColleague(account.id, entry.number) }, Modifier.testTag("account-colleague-delete-${entry.number}"), enabled = !model.busy) { Text(t["delete"]) }
            }
        }
        // Colleagues found on the LAN for this account and not yet listed can be added to the list.
        model.discovery.takeIf { it.accountId == account.id }?.peers.orEmpty().filter { peer -> internal.directory.none { it.number == peer.number } }.forEach { peer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOf(peer.name, peer.number).filter(String::isNotBlank).joinToString(" · "), Modifier.weight(1f))
                // A peer is added with the name and number it announced. Once it is in the
                // directory, the filter above stops listing it.
                TextButton({ model.putColleague(account.id, null, peer.name, peer.number) }, Modifier.testTag("account-peer-add-${peer.number}"), enabled = !model.busy) { Text(t["contacts_add_number"]) }
            }
        }
        // The failure notice applies only when the discovery state belongs to this account. Its
        // text key comes from the current platform.
        if (model.discovery.accountId == account.id && model.discovery.failed) Text(t[DesktopPlatforms.current.discoveryUnavailableMessage], style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(colleagueName, { colleagueName = it }, Modifier.weight(1f).testTag("account-colleague-name"), label = { Text(t["contacts_name"]) }, singleLine = true)
            OutlinedTextField(
                colleague, { colleague = it; colleagueInvalid = false }, Modifier.weight(1f).testTag("account-colleague-number"),
                label = { Text(t["contacts_number"]) }, singleLine = true, isError = colleagueInvalid,
                supportingText = if (colleagueInvalid) { { Text(t["pr_invalid_number"]) } } else null,
            )
            // Here the number is trimmed and the name is not, the opposite of the numbers row.
            // Success clears both fields, and failure marks the number as invalid.
            TextButton(
                { if (model.putColleague(account.id, null, colleagueName, colleague.trim())) { colleague = ""; colleagueName = "" } else colleagueInvalid = true },
                Modifier.testTag("account-colleague-add"),
                enabled = !model.busy && colleague.isNotBlank(),
            ) { Text(t["contacts_add_number"]) }
        }
    }
}

/** The manual account form: server, login, password, port and a label. */
@Composable
internal fun AccountDialog(model: DesktopModel, onDismiss: () -> Unit) {
    // All fields start empty except the port, which defaults to the standard SIP port.
    val t = model.text
    var label by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("5060") }
    val focus = remember { FocusRequester() }
    // The service profile is chosen from the trimmed server, which is also passed on its own. The
    // password is passed untrimmed. onDismiss is handed to saveManual, so whether the dialog
    // closes after saving is decided by the model.
    val save: () -> Unit = { model.saveManual(ProductServiceProfile.forServer(server.trim()), login.trim(), password, server.trim(), port, label.trim(), onDismiss) }
    DesktopDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(save, Modifier.testTag("account-save"), enabled = !model.busy) { SaveLabel(t) } },
        dismissButton = { TextButton(onDismiss) { CancelLabel(t) } },
        title = { Text(t["add_account"]) },
        text = {
            Column(Modifier.width(470.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The server field has the focus requester that initialFocus uses.
                OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth().focusRequester(focus).testTag("account-server"), label = { ServerLabel(t) }, singleLine = true)
                OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth().testTag("account-login"), label = { LoginLabel(t) }, singleLine = true)
                DesktopPasswordField(password, { password = it }, t, "account-password")
                // Keeps only digits and at most five of them. For example, typing "50a61x9" leaves
                // "50619".
                OutlinedTextField(port, { port = it.filter { c -> c in '0'..'9' }.take(5) }, Modifier.fillMaxWidth().testTag("account-port"), label = { PortLabel(t) }, singleLine = true)
                OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth().testTag("account-label"), label = { Text(t["ac_account"]) }, singleLine = true)
                // Model messages show in the normal colour on success and in the error colour
                // otherwise.
                model.message?.let { Text(it, color = if (model.messageIsSuccess) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error, modifier = Modifier.testTag("account-message")) }
            }
        },
        onConfirm = save,
        initialFocus = focus,
    )
}

/** Imports an account from a start code: paste, preview, then confirm (with a password or target when needed). */
@Composable
internal fun ImportDialog(model: DesktopModel, onDismiss: () -> Unit, initialCode: String? = null) {
    // The start code, password and target are kept only for as long as the dialog stays open.
    val t = model.text
    var code by remember { mutableStateOf(initialCode.orEmpty()) }
    // When the dialog opens with a code, it is previewed at once, so the first confirm imports
    // instead of previewing.
    var preview by remember { mutableStateOf(initialCode?.let(model::preview)) }
    var password by remember { mutableStateOf("") }
    var target by remember { mutableStateOf<String?>(null) }
    // A snapshot of preview used for rendering. The confirm lambda reads the live state.
    val shown = preview
    // Confirm works in two stages. With no preview, it previews the trimmed code. A Rejected
    // preview does nothing. Any other preview is imported with the current password and target.
    val confirm: () -> Unit = {
        when (val current = preview) {
            null -> preview = model.preview(code.trim())
            is StartCodeImport.Rejected -> Unit
            else -> model.confirmImport(current, password, target, onDismiss)
        }
    }
    DesktopDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(confirm, Modifier.testTag("import-confirm"), enabled = !model.busy && shown !is StartCodeImport.Rejected && code.isNotBlank()) {
                // The label shows whether the next press will preview or import.
                Text(t[if (shown == null) "contacts_preview" else "import_account"])
            }
        },
        dismissButton = { TextButton(onDismiss) { CancelLabel(t) } },
        title = { Text(t["import_account"]) },
        text = {
            Column(Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Any edit drops the preview, so the next confirm previews the new code before
                // anything is imported.
                OutlinedTextField(code, { code = it; preview = null }, Modifier.fillMaxWidth().testTag("import-code"), label = { Text(t["import_account"]) }, minLines = 2)
                shown?.let { p ->
                    Text(model.previewText(p), Modifier.testTag("import-preview"), color = if (p is StartCodeImport.Rejected) MaterialTheme.colorScheme.error else Color.Unspecified)
                    // The password field is shown only for a new account whose code needs one.
                    if (p is StartCodeImport.New && p.needsPassword) DesktopPasswordField(password, { password = it }, t, "import-password")
                    // Target choices are shown only when an update matches more than one account.
                    // With a single match, target stays null.
                    if (p is StartCodeImport.Update && p.updates.size > 1) p.updates.forEach { update ->
                        val id = update.before.accountId
                        // Each option shows the account's name when the account is in the list,
                        // and otherwise its raw id.
                        DesktopOption(model.accounts.firstOrNull { it.id == id }?.let(model::accountName) ?: id, target == id, "import-target-$id", !model.busy) { target = id }
                    }
                }
                // Shows the model's message in the normal colour on success and in the error
                // colour otherwise.
                model.message?.let { Text(it, color = if (model.messageIsSuccess) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error) }
            }
        },
        onConfirm = confirm,
    )
}
