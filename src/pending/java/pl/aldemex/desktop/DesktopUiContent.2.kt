package pl.aldemex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// Main window surface with the dialogs shown on top of it.
@Composable
private fun DesktopUiContent(
    inCall: Boolean,
    model: DesktopModel,
    dialPointerHandler: MutableState<(Offset) -> Unit>,
    short: Boolean,
    trayAvailable: Boolean?,
    call: DesktopCore.State,
    text: DesktopText,
    trayHintVisible: MutableState<Boolean>,
    narrow: Boolean,
    navigationWidth: Float,
    onQuit: () -> Unit,
    navigation: List<Pair<String, String>>,
    page: MutableState<String>,
    settingsRequest: MutableState<Int>,
    settingsTarget: MutableState<DesktopSettingsPage?>,
    uriHandler: UriHandler,
    addFirstAccount: MutableState<Boolean>,
    importFirstAccount: MutableState<Boolean>,
    firstAccountReady: MutableState<Boolean>,
    fixAccount: MutableState<DesktopAccount?>,
    dialKeyHandler: MutableState<(KeyEvent) -> Boolean>,
    historyContact: MutableState<DesktopContact?>,
    blockEntry: MutableState<DesktopHistoryEntry?>,
    settingsSource: MutableState<String>,
) {
    // Pointer events on the whole window are sent to the current dial pointer handler, which is
    // held in mutable state so it can be swapped without rebuilding this modifier.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { dialPointerInput(dialPointerHandler) },
        color = MaterialTheme.colorScheme.background,
    ) {
        DesktopUiSurfaceContent(
            short, trayAvailable, call, model, text, trayHintVisible,
            narrow, navigationWidth, onQuit, inCall, navigation, page, settingsRequest,
            settingsTarget, uriHandler, addFirstAccount, importFirstAccount,
            firstAccountReady, fixAccount, dialKeyHandler, dialPointerHandler,
            historyContact, blockEntry, settingsSource,
        )
    }
    // The transcript dialog is suppressed during a call, and it only appears when the preview id
    // still matches a loaded recording and that recording has a transcript; a stale id renders
    // nothing instead of failing.
    if (!inCall) model.transcriptPreviewId?.let { recordingId ->
        model.recordings.find { it.id == recordingId }?.let { recording ->
            model.transcript(recording.id)?.let { transcript ->
                DesktopTranscriptDialog(
                    model,
                    recording,
                    transcript,
                    model.transcriptPreviewPosition,
                    model.conversationQuery,
                    onClose = model::closeTranscriptPreview,
                )
            }
        }
    }
    // The first-account dialogs are driven by flags that their own dismiss callbacks reset.
    if (addFirstAccount.value) AccountDialog(
        model = model,
        onDismiss = { addFirstAccount.value = false },
    )
    if (importFirstAccount.value) ImportDialog(
        model = model,
        onDismiss = { importFirstAccount.value = false },
    )
    // The credential editor is told whether this account's authorization failed.
    fixAccount.value?.let { account ->
        DesktopCredentialEditor(
            model,
            account,
            model.accountAuthorizationFailed(account.id),
            onDismiss = { fixAccount.value = null },
        )
    }
    // Both the confirm button and the confirm callback dismiss the prompt before opening the
    // add-account dialog, so the two dialogs never stack.
    if (model.accountRequired) DesktopDialog(
        model::dismissAccountRequired,
        {
            // The dismissal comes first, so the prompt is already cleared when the add-account
            // dialog opens.
            TextButton(onClick = { model.dismissAccountRequired(); addFirstAccount.value = true }) {
                Text(text.addAccount)
            }
        },
        { TextButton(onClick = model::dismissAccountRequired) { Text(text.finishSetupLater) } },
        { Text(text.addAccount) },
        {
            Column {
                Text(text.startNeedsAccount)
                Text(text.backupCodeHint)
            }
        },
        { model.dismissAccountRequired(); addFirstAccount.value = true },
    )
    // This dialog has only one way out: every action just dismisses it, and the call goes on
    // without the microphone.
    if (model.microphoneAccessDenied) DesktopDialog(
        model::dismissMicrophoneAccessDenied,
        {
            TextButton(onClick = model::dismissMicrophoneAccessDenied) {
                Text(text.continueWithoutMicrophone)
            }
        },
        null,
        { Text(text.microphoneAccessTag) },
        {
            Column {
                Text(text.microphoneAccessDenied)
                Text(text.microphoneSettingsHint)
            }
        },
        model::dismissMicrophoneAccessDenied,
    )
    // Confirming the account choice dials with the previewed account, or with the first account
    // when nothing was previewed; with no accounts at all, confirming does nothing.
    if (model.accountChoicePending) DesktopDialog(
        model::cancelAccountChoice,
        {},
        { TextButton(onClick = model::cancelAccountChoice) { Text(text.cancel) } },
        { Text(text.chooseCallerAccount) },
        {
            // The account list scrolls so that a long list of accounts stays reachable inside the
            // dialog.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                model.accounts.forEach { account ->
                    ListItem(
                        headlineContent = {
                            Text(
                                model.accountName(account),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        modifier = Modifier
                            .semantics {
                                // The whole row acts as a button, so a click anywhere on it
                                // previews that account just like the radio button does; screen
                                // readers announce the account number.
                                role = Role.Button
                                contentDescription = account.number
                            }
                            .clickable { model.previewOutgoingAccount(account.id) },
                        leadingContent = {
                            RadioButton(
                                selected = model.outgoingPreviewAccountId == account.id,
                                onClick = { model.previewOutgoingAccount(account.id) },
                            )
                        },
                        trailingContent = {
                            Text(
                                phoneNumberForDisplay(account.number, account.phoneSettings),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        supportingContent = { Text(model.accountState(account)) },
                        colors = ListItemDefaults.colors(
                            containerColor = if (model.outgoingPreviewAccountId == account.id) {
                                // The previewed account is highlighted so the pending choice is
                                // visible before confirming.
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                Color.Transparent
                            },
                        ),
                    )
                }
            }
        },
        {
            (model.outgoingPreviewAccountId ?: model.accounts.firstOrNull()?.id)?.let(model::dialAs)
        },
    )
    // Each nullable state both opens its dialog and holds the item it acts on; resetting it to
    // null closes the dialog.
    historyContact.value?.let { contact ->
        ContactEditor(model, contact, onDismiss = { historyContact.value = null })
    }
    // Blocking clears the entry right away, so the dialog closes after a single block.
    blockEntry.value?.let { entry ->
        DesktopDialog(
            { blockEntry.value = null },
            {
                // The block is applied to the entry's peer before the dialog state is cleared.
                TextButton(onClick = { model.blockNumber(entry.peer); blockEntry.value = null }) {
                    Text(text.blockNumber)
                }
            },
            { TextButton(onClick = { blockEntry.value = null }) { Text(text.cancel) } },
            { Text(text.blockNumber) },
            { Text("${entry.displayName} (${entry.peer})") },
            { model.blockNumber(entry.peer); blockEntry.value = null },
        )
    }
}
