/*
 * Builds the main desktop window: a header with the logo and one registration status, a navigation
 * column, and a content area chosen from the current page string, with dialogs drawn over it. All
 * navigation and dialog visibility live in MutableState holders passed in by the caller. The
 * composables read those holders and their click handlers write them, so setting a holder such as
 * fixAccount or blockEntry opens the matching dialog and clearing it closes it. navigate and
 * openSettings are the helpers here that switch pages; openSettings also records the page to
 * return to and bumps a request counter. dialPointerInput watches presses anywhere on the surface
 * and forwards their positions to whatever handler the dialer last registered.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.aldemex.sip.ui.NoSipAccount
import pl.aldemex.sip.ui.PhoneSymbol
import pl.aldemex.sip.ui.vector

/**
 * Lays out the header, the optional no-tray hint, the navigation column and the page content.
 * short trims padding and hides the title and hint, while narrow fixes the navigation width and
 * hides wav-mode text. The many state holders are only read here or written from click handlers;
 * the dialogs they drive are composed by DesktopUiContent.
 */
@Composable
internal fun DesktopUiSurfaceContent(
    short: Boolean,
    trayAvailable: Boolean?,
    call: DesktopCore.State,
    model: DesktopModel,
    text: DesktopText,
    trayHintVisibleState: MutableState<Boolean?>,
    narrow: Boolean,
    navigationWidth: androidx.compose.ui.unit.Dp,
    onQuit: (() -> Unit)?,
    inCall: Boolean,
    navigation: List<Pair<String, String>>,
    pageState: MutableState<String>,
    settingsRequestState: MutableState<Int>,
    settingsTargetState: MutableState<DesktopSettingsPage?>,
    uriHandler: UriHandler,
    addFirstAccountState: MutableState<Boolean>,
    importFirstAccountState: MutableState<Boolean>,
    firstAccountReadyState: MutableState<Boolean>,
    fixAccountState: MutableState<DesktopAccount?>,
    dialKeyHandlerState: MutableState<((KeyEvent) -> Boolean)?>,
    dialPointerHandlerState: MutableState<((Offset) -> Unit)?>,
    historyContactState: MutableState<DesktopContact?>,
    blockEntryState: MutableState<DesktopHistoryEntry?>,
    settingsSourceState: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (short) 2.dp else 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // remember keeps the logo from being rebuilt on every recomposition of the header.
            val logo = remember { desktopLogo() }
            Icon(
                logo,
                null,
                Modifier.size(if (short) 28.dp else 36.dp),
                tint = Color.Unspecified,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                if (!short) Text("bitCaller", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Branch order decides which status wins. No accounts comes first, and
                // reconnecting overrides an account in state 4. Registered beats ready, and
                // connecting needs both a runtime of 1 or 2 and some account in state 2. For
                // example, with one account in state 4 and model.reconnecting true, the second
                // branch fails and the third yields "pr_reconnecting_241".
                val status = when {
                    model.accounts.isEmpty() -> "onboarding_no_account"
                    call.accounts.values.any { it.state == 4 } && !model.reconnecting -> "desktop_account_error"
                    model.reconnecting -> "pr_reconnecting_241"
                    call.registered -> "pr_account_registered"
                    call.ready -> "pr_outgoing_only"
                    call.runtime in 1..2 && call.accounts.values.any { it.state == 2 } -> "pr_connecting"
                    else -> "pr_not_registered"
                }
                Text(
                    label(text, status),
                    Modifier.testTag("registration"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The spinner appears only while model.busy is true; the microphone indicator is
            // always composed.
            if (model.busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            DesktopMicrophoneIndicator(model.text)
        }
        HorizontalDivider()
        // The hint needs trayAvailable to be exactly false, so an unknown (null) tray state hides
        // it. A null visibility value counts as visible, and only an explicit false hides the
        // hint. It is also skipped in short windows and until the core reports registration.
        if (trayAvailable == false && trayHintVisibleState.value != false && !short && call.registered) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp).testTag("no-tray-info"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label(text, "desktop_no_tray_background"),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Setting the local state first hides the row in the next composition without
                // waiting on the model; the model is told as well.
                TextButton(
                    onClick = { trayHintVisibleState.value = false; model.dismissTrayHint() },
                    Modifier.testTag("no-tray-dismiss"),
                ) { Text("OK") }
            }
        }
        // weight(1f) gives this row all the height left under the header and the optional hint.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // narrow overrides the caller's navigationWidth with a fixed 96dp column.
            Column(
                Modifier.width(if (narrow) 96.dp else navigationWidth).fillMaxHeight().padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(if (short) 2.dp else 8.dp),
            ) {
                DesktopScrollColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // During a call the column holds a single dialer rail item with enabled set to
                    // false, so no page switch can start from here. It still shows as selected
                    // when the current page is the dialer.
                    if (inCall) {
                        NavigationRail(Modifier.fillMaxHeight(), containerColor = Color.Transparent) {
                            NavigationRailItem(
                                selected = pageState.value == "dialer",
                                onClick = { navigate(model, settingsRequestState, settingsTargetState, pageState, "dialer") },
                                icon = { Icon(navigationIcon("dialer"), null) },
                                label = { Text(label(text, "ca_keypad")) },
                                enabled = false,
                                alwaysShowLabel = !narrow,
                            )
                        }
                    } else {
                        // Each pair is (page id, text key). The page id is compared with
                        // pageState, used for the icon and test tag, and passed to navigate on
                        // click.
                        navigation.forEach { (item, labelKey) ->
                            val selected = pageState.value == item
                            NavigationDrawerItem(
                                selected = selected,
                                onClick = { navigate(model, settingsRequestState, settingsTargetState, pageState, item) },
                                icon = { Icon(navigationIcon(item), null) },
                                label = {
                                    // The history entry carries the count of unseen missed calls.
                                    NavigationLabel(item, label(text, labelKey), narrow, if (item == "history") model.missedCount else 0)
                                },
                                modifier = Modifier.fillMaxWidth().testTag("nav-$item"),
                            )
                        }
                    }
                }
                // The wav-mode notice is dropped in the narrow layout to save width.
                if (model.wavMode && !narrow) Text(
                    label(text, "desktop_wav_mode"), style = MaterialTheme.typography.labelSmall,
                )
                // The quit button exists only when the caller supplies onQuit.
                onQuit?.let {
                    TextButton(it,
                        Modifier.fillMaxWidth().testTag("quit"),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Icon(Icons.Default.Close, null)
                        Spacer(Modifier.width(8.dp))
                        Text(label(text, "quit"))
                    }
                }
            }
            VerticalDivider()
            Column(
                Modifier.weight(1f).fillMaxHeight().padding(if (short) 6.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The update panel sits above every page except settings, including the call
                // screen.
                if (pageState.value != "settings") DesktopUpdatePanel(model)
                // Branches are checked in order, so an active call shows CallScreen whatever
                // pageState holds. A page string matching no branch leaves the area empty apart
                // from the update panel.
                when {
                    inCall -> CallScreen(model)
                    pageState.value == "dialer" && model.accounts.isEmpty() -> {
                        DesktopMessage(model)
                        NoSipAccount(
                            text = { text.get(it) },
                            onAdd = { addFirstAccountState.value = true },
                            onOrder = {
                                runCatching {
                                    // A failure to open the address is caught and reported through
                                    // model.showError instead of escaping the click handler.
                                    uriHandler.openUri("https://provider.example/zamow.html")
                                }.onFailure {
                                    model.showError("desktop_error")
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Setting importFirstAccountState makes DesktopUiContent compose
                            // ImportDialog on the next pass.
                            TextButton(onClick = { importFirstAccountState.value = true }) {
                                Text(label(text, "import_account"))
                            }
                        }
                    }
                    // The chosen account is recomputed on every recomposition from the model and
                    // the core state, so it changes as registrations progress.
                    pageState.value == "dialer" -> {
                        // Prefer an account with a failure message, otherwise one that is not usable yet.
                        val unavailableAccount = model.accounts.firstOrNull { model.accountFailureMessage(it.id) != null }
                            ?: model.accounts.firstOrNull { account ->
                                val status = call.accounts[account.id]
                                // An account with no entry in call.accounts passes both checks,
                                // since a null status is not ready and a null state is outside {1,
                                // 2}. Once call.ready is true, this fallback never picks anything.
                                !call.ready && status?.ready != true && status?.state !in setOf(1, 2)
                            }
                        // The box height is fixed and scaled by the font setting, e.g. 48 × 1.25 =
                        // 60dp, or 24 × 1.25 = 30dp when short. The dialer below keeps its place
                        // while the box switches between message, notice and title.
                        Box(
                            Modifier.fillMaxWidth().height(((if (short) 24 else 48) * model.settings.fontScale).dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // Priority runs as model message, then the first-account-ready notice,
                            // then the compact fix button, and the page title otherwise.
                            when {
                                model.message != null -> DesktopMessage(model, compact = true)
                                firstAccountReadyState.value -> Text(
                                    label(text, "onboarding_ready"),
                                    Modifier.testTag("onboarding-ready").semantics {
                                        // A polite live region lets screen readers announce the
                                        // notice when it appears without interrupting other
                                        // speech.
                                        liveRegion = LiveRegionMode.Polite
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Short windows fold the registration help into this one-line
                                // button; full-height windows show the larger help block below
                                // instead.
                                short && unavailableAccount != null -> TextButton(
                                    onClick = { fixAccountState.value = unavailableAccount },
                                    Modifier.fillMaxSize().testTag("registration-fix"),
                                    contentPadding = PaddingValues(0.dp),
                                ) {
                                    Text(
                                        model.accountFailureMessage(unavailableAccount.id)
                                            ?: label(text, "onboarding_registration_help"),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                else -> Text(
                                    label(text, "ca_keypad"),
                                    Modifier.testTag("page-title"),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                        // takeUnless hides this block in short windows, where the compact button
                        // above already covers the same account.
                        unavailableAccount?.takeUnless { short }?.let { account ->
                            Column(
                                Modifier.fillMaxWidth().testTag("registration-help"),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The failure message is shown when there is one, otherwise a
                                // generic registration hint.
                                Text(
                                    model.accountFailureMessage(account.id) ?: label(text, "onboarding_registration_help"),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Connect is offered only when the account has no failure
                                    // message, and it is disabled unless the model allows account
                                    // management.
                                    if (model.accountFailureMessage(account.id) == null) {
                                        TextButton(
                                            onClick = { model.connect(account) },
                                            Modifier.testTag("registration-connect"),
                                            enabled = model.canManageAccounts,
                                        ) {
                                            Icon(Icons.Default.Refresh, null)
                                            Spacer(Modifier.width(6.dp))
                                            Text(label(text, "connect"))
                                        }
                                    }
                                    // Setting fixAccountState opens DesktopCredentialEditor in
                                    // DesktopUiContent for this account.
                                    TextButton(
                                        onClick = { fixAccountState.value = account },
                                        Modifier.testTag("registration-fix"),
                                    ) {
                                        Icon(Icons.Default.Settings, null)
                                        Spacer(Modifier.width(6.dp))
                                        Text(label(text, "onboarding_fix_account"))
                                    }
                                }
                            }
                        }
                        // The dialer hands back its key and pointer handlers through these states.
                        // The pointer handler is read by dialPointerInput on the window surface,
                        // and the key handler is held for the caller.
                        DialerScreen(model, registerKeys = { dialKeyHandlerState.value = it }) {
                            dialPointerHandlerState.value = it
                        }
                    }
                    // A callback first lets the model prepare the entry for dialing, then switches
                    // to the dialer page.
                    pageState.value == "history" -> DesktopHistoryScreen(
                        model,
                        onCall = { entry ->
                            model.prepareCallback(entry)
                            navigate(model, settingsRequestState, settingsTargetState, pageState, "dialer")
                        },
                        onContact = { historyContactState.value = it },
                        onBlock = { blockEntryState.value = it },
                    )
                    pageState.value == "contacts" -> DesktopContactsScreen(model)
                    // Opening settings from recordings records "recordings" as the return page and
                    // targets the recordings settings page.
                    pageState.value == "recordings" -> DesktopRecordingsScreen(model) {
                        openSettings(pageState, settingsSourceState, settingsTargetState, settingsRequestState, DesktopSettingsPage.RECORDINGS)
                    }
                    // The request counter and target page come from openSettings. Back returns to
                    // the page openSettings recorded, and opening recordings goes through
                    // navigate, which clears the target.
                    pageState.value == "settings" -> SettingsScreen(
                        model,
                        settingsRequest = settingsRequestState.value,
                        settingsPage = settingsTargetState.value,
                        onBack = {
                            navigate(model, settingsRequestState, settingsTargetState, pageState, settingsSourceState.value)
                        },
                        onOpenRecordings = {
                            navigate(model, settingsRequestState, settingsTargetState, pageState, "recordings")
                        },
                    )
                    pageState.value == "accounts" -> DesktopAccountsScreen(model)
                }
            }
        }
    }
}

// Main window surface with the dialogs shown on top of it.
@Composable
internal fun DesktopUiContent(
    inCall: Boolean,
    model: DesktopModel,
    dialPointerHandler: MutableState<((Offset) -> Unit)?>,
    short: Boolean,
    trayAvailable: Boolean?,
    call: DesktopCore.State,
    text: DesktopText,
    trayHintVisible: MutableState<Boolean?>,
    narrow: Boolean,
    navigationWidth: androidx.compose.ui.unit.Dp,
    onQuit: (() -> Unit)?,
    navigation: List<Pair<String, String>>,
    page: MutableState<String>,
    settingsRequest: MutableState<Int>,
    settingsTarget: MutableState<DesktopSettingsPage?>,
    uriHandler: UriHandler,
    addFirstAccount: MutableState<Boolean>,
    importFirstAccount: MutableState<Boolean>,
    firstAccountReady: MutableState<Boolean>,
    fixAccount: MutableState<DesktopAccount?>,
    dialKeyHandler: MutableState<((KeyEvent) -> Boolean)?>,
    historyContact: MutableState<DesktopContact?>,
    blockEntry: MutableState<DesktopHistoryEntry?>,
    settingsSource: MutableState<String>,
) {
    // The pointerInput key is Unit, so the input coroutine starts once. It reads
    // dialPointerHandler on each press, which means later handler changes take effect without a
    // restart.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { dialPointerInput(dialPointerHandler) },
        color = MaterialTheme.colorScheme.background,
    ) {
        // Arguments are positional and must follow the parameter order of DesktopUiSurfaceContent
        // exactly; a parameter added to either function has to be inserted at the matching
        // position.
        DesktopUiSurfaceContent(
            short, trayAvailable, call, model, text, trayHintVisible,
            narrow, navigationWidth, onQuit, inCall, navigation, page, settingsRequest,
            settingsTarget, uriHandler, addFirstAccount, importFirstAccount,
            firstAccountReady, fixAccount, dialKeyHandler, dialPointerHandler,
            historyContact, blockEntry, settingsSource,
        )
    }
    // The transcript dialog is skipped during calls. Each lookup in the chain can come back null:
    // no preview id, a recording no longer in the list, or no transcript. Any of these silently
    // shows nothing.
    if (!inCall) model.transcriptPreviewId?.let { recordingId ->
        model.recordings.find { it.id == recordingId }?.let { recording ->
            model.transcript(recording.id)?.let { transcript ->
                DesktopTranscriptDialog(
                    model,
                    recording,
                    transcript,
                    model.transcriptPreviewPosition,
                    model.conversationQuery,
                    onClose = model::releaseTranscript,
                )
            }
        }
    }
    // The dialogs below are composed after the surface, each one only while its state or model
    // flag is set; their dismiss callbacks clear that same state.
    if (addFirstAccount.value) AccountDialog(
        model = model,
        onDismiss = { addFirstAccount.value = false },
    )
    if (importFirstAccount.value) ImportDialog(
        model = model,
        onDismiss = { importFirstAccount.value = false },
    )
    // A non-null fixAccount opens the credential editor and also passes whether this account's
    // authorization failed.
    fixAccount.value?.let { account ->
        DesktopCredentialEditor(
            model,
            account,
            model.accountAuthorizationFailed(account.id),
            dismiss = { fixAccount.value = null },
        )
    }
    // Both the first button and the last lambda clear the notice and then set addFirstAccount, so
    // the account dialog replaces this one in the same step.
    if (model.accountRequired) DesktopDialog(
        model::dismissAccountRequired,
        {
            TextButton(onClick = { model.dismissAccountRequired(); addFirstAccount.value = true }) {
                Text(text["add_account"])
            }
        },
        { TextButton(onClick = model::dismissAccountRequired) { Text(text["finish_setup_later"]) } },
        { Text(text["add_account"]) },
        {
            Column {
                Text(text["start_needs_account"])
                Text(text["backup_code_hint"])
            }
        },
        { model.dismissAccountRequired(); addFirstAccount.value = true },
    )
    // null leaves this notice with a single button; every path simply dismisses it.
    if (model.microphoneAccessDenied) DesktopDialog(
        model::dismissMicrophoneAccessNotice,
        {
            TextButton(onClick = model::dismissMicrophoneAccessNotice) {
                Text(text["continue_without_microphone"])
            }
        },
        null,
        { Text(text["microphone_access_tag"]) },
        {
            Column {
                Text(text["microphone_access_denied"])
                Text(text["microphone_settings_hint"])
            }
        },
        model::dismissMicrophoneAccessNotice,
    )
    if (model.accountChoicePending) DesktopDialog(
        model::cancelAccountChoice,
        {
            // Dialing uses the previewed account, or the first account when none is previewed.
            // With no accounts both are null and the click does nothing.
            TextButton(onClick = { (model.outgoingPreviewAccountId ?: model.accounts.firstOrNull()?.id)?.let(model::dialAs) }) {
                Text(text["ca_call_262"])
            }
        },
        { TextButton(onClick = model::cancelAccountChoice) { Text(text["cancel"]) } },
        { Text(text["choose_caller_account"]) },
        {
            // The dialog body already scrolls, so a long list of accounts stays reachable; a
            // scroll of its own here would be measured without a height bound and fail.
            Column {
                // Both the row click and the radio button select the account, and the row
                // highlighted with primaryContainer is the one that dialing will use.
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
                                // The Button role and the login as description give assistive
                                // tools a label for the clickable row.
                                role = Role.Button
                                contentDescription = account.login
                            }
                            .clickable { model.selectOutgoingAccount(account.id) },
                        leadingContent = {
                            RadioButton(
                                selected = model.outgoingPreviewAccountId == account.id,
                                onClick = { model.selectOutgoingAccount(account.id) },
                            )
                        },
                        trailingContent = {
                            Text(
                                account.login,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        supportingContent = { Text(desktopAccountState(model, account)) },
                        colors = ListItemDefaults.colors(
                            containerColor = if (model.outgoingPreviewAccountId == account.id) {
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
    historyContact.value?.let { contact ->
        ContactEditor(model, contact, dismiss = { historyContact.value = null })
    }
    blockEntry.value?.let { entry ->
        DesktopDialog(
            { blockEntry.value = null },
            {
                // Blocking and closing happen together; clearing blockEntry removes the dialog.
                TextButton(onClick = { model.blockNumber(entry.peer); blockEntry.value = null }) {
                    Text(text["block_number"])
                }
            },
            { TextButton(onClick = { blockEntry.value = null }) { Text(text["cancel"]) } },
            { Text(text["block_number"]) },
            { Text("${model.contactName(entry.peer) ?: entry.peer} (${entry.peer})") },
            { model.blockNumber(entry.peer); blockEntry.value = null },
        )
    }
}

/** One status line for an account: its failure, else its registration state. */
internal fun desktopAccountState(model: DesktopModel, account: DesktopAccount): String =
    model.accountFailureMessage(account.id) ?: model.text[
        when (model.call.accounts[account.id]?.state) {
            // States 3, 2 and 1 map to fixed text keys. A missing core entry or any other state
            // falls to not registered, and a failure message from the model takes precedence over
            // all of them.
            3 -> "pr_account_registered"
            2 -> "pr_connecting"
            1 -> "pr_outgoing_only"
            else -> "pr_not_registered"
        }
    ]

/**
 * Thin lookup used throughout the layout, so every key reaches the same DesktopText indexer.
 */
internal fun label(text: DesktopText, key: String): String = text[key]

/** The navigation entry's symbol. */
internal fun navigationIcon(item: String): ImageVector =
    when (item) {
        "dialer" -> PhoneSymbol.KEYPAD
        "accounts" -> PhoneSymbol.PHONE
        "history" -> PhoneSymbol.HISTORY
        "contacts" -> PhoneSymbol.CONTACTS
        "recordings" -> PhoneSymbol.RECORD
        else -> PhoneSymbol.SETTINGS
    }.vector()

/** Leaves settings and shows [destination], the dialer when none is given. */
internal fun navigate(
    model: DesktopModel,
    settingsRequestState: MutableState<Int>,
    settingsTargetState: MutableState<DesktopSettingsPage?>,
    pageState: MutableState<String>,
    destination: String?,
) {
    // The target is cleared so that settings reached through the navigation column opens without a
    // page left over from an earlier openSettings call. A null destination falls back to the
    // dialer.
    settingsTargetState.value = null
    pageState.value = destination ?: "dialer"
}

/** Opens settings at [page], remembering the page to go back to. */
internal fun openSettings(
    pageState: MutableState<String>,
    sourceState: MutableState<String>,
    targetState: MutableState<DesktopSettingsPage?>,
    requestState: MutableState<Int>,
    page: DesktopSettingsPage?,
) {
    // The return page is recorded only when coming from another page. Reopening settings from
    // within settings therefore keeps the original source, e.g. recordings, then settings, then
    // settings again still returns to "recordings".
    if (pageState.value != "settings") sourceState.value = pageState.value
    targetState.value = page
    // The counter changes on every call, so each request is a new value even when the same target
    // page is requested twice in a row.
    requestState.value++
    pageState.value = "settings"
}

/** Hands every press in the window to the dialer's pointer handler before the content sees it. */
internal suspend fun PointerInputScope.dialPointerInput(handler: MutableState<((Offset) -> Unit)?>) {
    // The loop has no exit of its own; it ends when the pointerInput coroutine is cancelled, for
    // example when the surface leaves composition.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass delivers the event to this parent before its children. Nothing is
            // consumed, so buttons and fields below still receive the press.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Press) {
                // Only the first pointer's position is forwarded. With no handler registered, the
                // press is ignored here.
                event.changes.firstOrNull()?.let { handler.value?.invoke(it.position) }
            }
        }
    }
}
