package pl.aldemex.desktop

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun DesktopUi(
    model: DesktopModel,
    trayAvailable: Boolean? = null,
    onQuit: (() -> Unit)? = null,
    dialerRequest: Int = 0,
) {
    val text = model.text
    val navigation =
        listOf(
            "dialer" to "ca_keypad",
            "accounts" to "ac_sip_accounts",
            "history" to "ca_history",
            "contacts" to "contacts_title",
            "recordings" to "ca_recordings",
            "settings" to "ac_settings",
        )
    var addFirstAccount by remember { mutableStateOf(false) }
    var importFirstAccount by remember { mutableStateOf(false) }
    var fixAccount by remember { mutableStateOf<SipAccount?>(null) }
    val uriHandler = LocalUriHandler.current
    val pageState = remember { mutableStateOf("dialer") }
    var page by pageState
    val settingsNavigationRequest = remember { mutableStateOf(0) }
    val settingsTarget = remember { mutableStateOf<DesktopSettingsPage?>(null) }
    val settingsSource = remember { mutableStateOf("recordings") }
    // Null means the tray notice has not been answered for this model.
    var trayInfoAcknowledged by remember(model) { mutableStateOf<Boolean?>(null) }
    val firstAccountFocus = remember { FocusRequester() }
    LaunchedEffect(page, model.accounts.isEmpty()) {
        if (page == "dialer" && model.accounts.isEmpty()) {
            // Wait one frame so the focus target is attached before requesting focus.
            withFrameNanos { }
            firstAccountFocus.requestFocus()
        }
    }
    var rememberedDialHandler by remember { mutableStateOf<((KeyEvent) -> Boolean)?>(null) }
    var rememberedDialPointerHandler by remember { mutableStateOf<((PointerEvent) -> Unit)?>(null) }
    // These are counters, so 0 means no request yet. Each increment, or each completed call,
    // returns to the dialer.
    LaunchedEffect(dialerRequest, model.completedCallSequence) {
        if (dialerRequest > 0 || model.completedCallSequence > 0) page = "dialer"
    }
    // Seeded from the current accounts so that a start with accounts already present does not
    // force the dialer. Only a change from none to some does.
    var previouslyHadAccounts by remember(model) { mutableStateOf(model.accounts.isNotEmpty()) }
    LaunchedEffect(model.accounts.isEmpty()) {
        if (model.accounts.isNotEmpty() && !previouslyHadAccounts) page = "dialer"
        previouslyHadAccounts = model.accounts.isNotEmpty()
    }
    var firstAccountWaiting by remember(model) { mutableStateOf(model.accounts.isEmpty()) }
    var firstAccountChecked by remember(model) { mutableStateOf(false) }
    // A loss of registration clears the check mark, and if that happens during the delay it also
    // cancels the delay through the effect restart. Because firstAccountWaiting stays false
    // afterwards, the mark shows only once per model until all accounts are removed again.
    LaunchedEffect(model.accounts.isEmpty(), model.call.registered) {
        if (!model.call.registered) firstAccountChecked = false
        if (model.accounts.isEmpty()) {
            firstAccountWaiting = true
        } else if (firstAccountWaiting && model.call.registered) {
            // Briefly flag the first account as ready once it has registered.
            firstAccountWaiting = false
            firstAccountChecked = true
            delay(3500)
            firstAccountChecked = false
        }
    }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(model.settingsNavigationRequest) {
        // A request that arrives during a call is dropped. It is not replayed when the call ends,
        // because the effect is keyed only on the request counter.
        if (model.settingsNavigationRequest > 0 && !model.call.inCall) {
            openSettings(
                pageState,
                settingsSource,
                settingsTarget,
                settingsNavigationRequest,
                model.settingsDestination,
            )
        }
    }
    LaunchedEffect(model.historyRequest) {
        if (model.historyRequest > 0) navigate(
            model,
            settingsNavigationRequest,
            settingsTarget,
            pageState,
            "history",
        )
    }
    LaunchedEffect(model.callbackRequest) {
        if (model.callbackRequest > 0) navigate(
            model,
            settingsNavigationRequest,
            settingsTarget,
            pageState,
            "dialer",
        )
    }
    // Rerunning on history changes marks entries that arrive while the page is open, but only when
    // the user can see them.
    LaunchedEffect(page, model.history, windowFocused, model.call.inCall) {
        if (page == "history" && windowFocused && !model.call.inCall) model.markHistorySeen()
    }
    var actionNumber by remember { mutableStateOf<String?>(null) }
    var blockTarget by remember { mutableStateOf<BlockedContact?>(null) }
    val active = model.call
    val inCall = active.inCall
    DesktopTheme(model.settings.skin, model.settings.fontScale) {
        val labelMeasurer = rememberTextMeasurer()
        val labelStyle = MaterialTheme.typography.labelLarge
        // The width also has to fit the call and quit labels, not just the navigation entries.
        val longestLabel =
            navigation.maxOf { item ->
                labelMeasurer.measure(t(text, item.second), labelStyle).size.width
            }.coerceAtLeast(labelMeasurer.measure(t(text, "ca_call"), labelStyle).size.width)
                .coerceAtLeast(labelMeasurer.measure(t(text, "desktop_tray_quit"), labelStyle).size.width)
        // For example, a 130 px label at density 1 gives 186 dp, while a 100 px label gives 156 dp
        // and is raised to 174 dp.
        val navigationWidth = with(LocalDensity.current) { longestLabel.toDp() + 56.dp }.coerceAtLeast(174.dp)
        BoxWithConstraints(
            modifier =
            Modifier.fillMaxSize().focusRequester(firstAccountFocus)
                .onPreviewKeyEvent(
                    remember(inCall, model) {
                        { event: KeyEvent ->
                            when {
                                event.type != KeyEventType.KeyDown || page != "dialer" -> false
                                !inCall && model.accounts.isEmpty() && event.key == Key.Enter -> {
                                    addFirstAccount = true
                                    true
                                }
                                !inCall && model.accounts.isEmpty() && event.key == Key.I -> {
                                    importFirstAccount = true
                                    true
                                }
                                else -> rememberedDialHandler?.invoke(event) ?: false
                            }
                        }
                    },
                ).focusable(enabled = model.accounts.isEmpty() && page == "dialer"),
            propagateMinConstraints = false,
        ) {
            desktopUiContent(
                navigationWidth,
                model,
                trayAvailable,
                active,
                trayInfoAcknowledged,
                inCall,
                { value -> trayInfoAcknowledged = value },
                text,
                onQuit,
                navigation,
                pageState,
                settingsNavigationRequest,
                settingsTarget,
                settingsSource,
                uriHandler,
                addFirstAccount,
                { value -> addFirstAccount = value },
                importFirstAccount,
                { value -> importFirstAccount = value },
                firstAccountChecked,
                fixAccount,
                { value -> fixAccount = value },
                actionNumber,
                { value -> actionNumber = value },
                blockTarget,
                { value -> blockTarget = value },
                rememberedDialHandler,
                { value -> rememberedDialHandler = value },
                rememberedDialPointerHandler,
                { value -> rememberedDialPointerHandler = value },
            )
        }
    }
}
