/*
 * Draws the desktop phone's main window with Compose for Desktop: the navigation frame, the dialer
 * with its number editor, suggestions and keypad, the call screen, messages and the skin-based
 * theme. DesktopUi holds the page and first-account state and reacts to request counters on
 * DesktopModel. It passes that state down to DesktopUiContent inside DesktopTheme and a viewport
 * CompositionLocal. Key and pointer events reach the dialer through handler slots: DesktopUi's
 * root box owns the slots, and DialNumberEntry fills them with registerKeys and registerPointer
 * and empties them on dispose. Most widgets read DesktopModel directly and report user actions
 * back through its methods.
 */
package pl.aldemex.desktop

import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Density
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay
import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductSkin
import pl.aldemex.sip.ui.PhoneIcon
import pl.aldemex.sip.ui.PhoneSymbol
import pl.aldemex.sip.ui.vector

/**
 * Root composable. It keeps UI-only state in remembered MutableStates and passes the state objects
 * themselves, not their values, to DesktopUiContent, so child code can change the page, the
 * settings target or the dialogs in place. A dialerRequest above zero that changes from the
 * previous value switches to the dialer page. trayAvailable and onQuit are passed on unchanged.
 */
@Composable
fun DesktopUi(
    model: DesktopModel,
    trayAvailable: Boolean? = null,
    onQuit: (() -> Unit)? = null,
    dialerRequest: Int = 0,
) {
    val text = model.text
    // Pairs of page id and text key. The ids are compared as plain strings elsewhere in this
    // function, for example "dialer" and "history". The keys are also measured to size the
    // navigation column.
    val navigation =
        listOf(
            "dialer" to "ca_keypad",
            "accounts" to "ac_sip_accounts",
            "history" to "ca_history",
            "contacts" to "contacts_title",
            "recordings" to "ca_recordings",
            "settings" to "ac_settings",
        )
    val addFirstAccountState = remember { mutableStateOf(false) }
    var addFirstAccount by addFirstAccountState
    val importFirstAccountState = remember { mutableStateOf(false) }
    var importFirstAccount by importFirstAccountState
    // The account whose setup is to be corrected, or null when no such prompt is open.
    val fixAccountState = remember { mutableStateOf<DesktopAccount?>(null) }
    val uriHandler = LocalUriHandler.current
    // The current page id, one of the navigation ids. The page starts on the dialer and is
    // replaced whole on each navigation.
    val pageState = remember { mutableStateOf("dialer") }
    var page by pageState
    // Counter and target page for settings navigation. Together with settingsSource they go to
    // openSettings and navigate, which take the state holders rather than their values.
    val settingsNavigationRequest = remember { mutableStateOf(0) }
    val settingsTarget = remember { mutableStateOf<DesktopSettingsPage?>(null) }
    val settingsSource = remember { mutableStateOf("recordings") }
    // Null means the tray notice has not been answered for this model.
    // A dismissal the model kept from an earlier run counts as answered.
    val trayHintVisible = remember(model, model.trayHintDismissed) { mutableStateOf<Boolean?>(if (model.trayHintDismissed) false else null) }
    val firstAccountFocus = remember { FocusRequester() }
    LaunchedEffect(page, model.accounts.isEmpty()) {
        if (page == "dialer" && model.accounts.isEmpty()) {
            // Wait one frame so the focus target is attached before requesting focus.
            withFrameNanos { }
            firstAccountFocus.requestFocus()
        }
    }
    // The dialer's current key handler, or null while DialNumberEntry is not composed. The root
    // preview handler reads it at event time through the delegate, so a new registration takes
    // effect without rebuilding the remembered lambda.
    val dialHandlerState = remember { mutableStateOf<((KeyEvent) -> Boolean)?>(null) }
    val rememberedDialHandler by dialHandlerState
    val dialPointerHandlerState = remember { mutableStateOf<((Offset) -> Unit)?>(null) }
    // Both values act as counters, so any rise above zero sends the user back to the dialer. The
    // page starts on the dialer anyway, so a positive value at first composition has no visible
    // effect.
    LaunchedEffect(dialerRequest, model.completedCallSequence) {
        if (dialerRequest > 0 || model.completedCallSequence > 0) page = "dialer"
    }
    // Detects the change from no accounts to at least one account. Remembered per model, so a new
    // model starts from its own account list, and the first run only records the current value.
    var previouslyHadAccounts by remember(model) { mutableStateOf(model.accounts.isNotEmpty()) }
    LaunchedEffect(model.accounts.isEmpty()) {
        if (model.accounts.isNotEmpty() && !previouslyHadAccounts) page = "dialer"
        previouslyHadAccounts = model.accounts.isNotEmpty()
    }
    // Whether an account is still awaited. It stays true while the account list is empty and is
    // cleared the first time the account list is not empty and the call layer reports registered.
    // Example: the list becomes non-empty while unregistered, so nothing happens. Registration
    // then arrives, so firstAccountChecked is true for 3.5 seconds and then false. A later loss of
    // registration also clears the flag at once.
    var firstAccountWaiting by remember(model) { mutableStateOf(model.accounts.isEmpty()) }
    val firstAccountCheckedState = remember(model) { mutableStateOf(false) }
    var firstAccountChecked by firstAccountCheckedState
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
    // Settings requests from the model are ignored while a call is in progress. A request made
    // during a call is not replayed afterwards, because this effect runs only when the counter
    // changes.
    LaunchedEffect(model.settingsNavigationRequest) {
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
    // The history and callback counters each move to their page through navigate, which also
    // receives the settings navigation state.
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
    // History counts as seen only while it is really in view: on the history page, with the window
    // focused and no call in progress. The effect runs again when the history list changes, so new
    // entries are marked while the page stays open.
    LaunchedEffect(page, model.history, windowFocused, model.call.inCall) {
        if (page == "history" && windowFocused && !model.call.inCall) model.markHistorySeen()
    }
    val historyContactState = remember { mutableStateOf<DesktopContact?>(null) }
    val blockTargetState = remember { mutableStateOf<DesktopHistoryEntry?>(null) }
    val call = model.call
    val inCall = call.inCall
    DesktopTheme(model.settings.skin, model.settings.fontScale, model.text) {
        val labelMeasurer = rememberTextMeasurer()
        val labelStyle = MaterialTheme.typography.labelLarge
        // Measured inside DesktopTheme, so the label widths already include the font scale from
        // settings. The call and quit labels are included because they can appear in the same
        // column as the page labels.
        val longestLabel =
            navigation.maxOf { item ->
                labelMeasurer.measure(label(text, item.second), labelStyle).size.width
            }.coerceAtLeast(labelMeasurer.measure(label(text, "ca_call"), labelStyle).size.width)
                .coerceAtLeast(labelMeasurer.measure(label(text, "desktop_tray_quit"), labelStyle).size.width)
        // Pixel width becomes dp, plus 56dp of space for the icon and padding, and the result is
        // at least 174dp. Example: a longest label of 100px at density 1.0 gives 156dp, which is
        // raised to 174dp.
        val navigationWidth = with(LocalDensity.current) { longestLabel.toDp() + 56.dp }.coerceAtLeast(174.dp)
        // The box is also the focus target for the first-account shortcuts. Its key handler runs
        // before any child sees the event, so it can take keys meant for the dialer field.
        BoxWithConstraints(
            modifier =
            Modifier.fillMaxSize().focusRequester(firstAccountFocus)
                .onPreviewKeyEvent(
                    remember(inCall, model) {
                        { event: KeyEvent ->
                            when {
                                // Only key-down events on the dialer page are considered. Every
                                // other event goes on to the focused child unchanged.
                                event.type != KeyEventType.KeyDown || page != "dialer" -> false
                                !inCall && model.accounts.isEmpty() && event.key == Key.Enter -> {
                                    addFirstAccount = true
                                    true
                                }
                                // In every other case the event goes to the registered dialer
                                // handler, if there is one, and its result decides whether the
                                // event is consumed.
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
            // Publishes the available window size for nested code. The same maxWidth and maxHeight
            // decide the compact layouts below: a height under 560dp and a width under 700dp.
            CompositionLocalProvider(LocalDesktopViewport provides DpSize(maxWidth, maxHeight)) {
                // Arguments are positional, so their order must match the parameter list of
                // DesktopUiContent exactly.
                DesktopUiContent(
                    inCall,
                    model,
                    dialPointerHandlerState,
                    maxHeight < 560.dp,
                    trayAvailable,
                    call,
                    text,
                    trayHintVisible,
                    maxWidth < 700.dp,
                    navigationWidth,
                    onQuit,
                    navigation,
                    pageState,
                    settingsNavigationRequest,
                    settingsTarget,
                    uriHandler,
                    addFirstAccountState,
                    importFirstAccountState,
                    firstAccountCheckedState,
                    fixAccountState,
                    dialHandlerState,
                    historyContactState,
                    blockTargetState,
                    settingsSource,
                )
            }
        }
    }
}

/**
 * Shows the model's current message as a green success card or an error-container card, with a
 * dismiss button. In compact mode the text is one ellipsized line with tight padding and a narrow
 * dismiss button that fills the row height.
 */
@Composable
fun DesktopMessage(model: DesktopModel, compact: Boolean = false) {
    // Nothing is drawn while the model has no message.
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
            Text(
                message,
                Modifier
                    .weight(1f)
                    .testTag("message"),
                maxLines = if (compact) 1 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            )
            // The audio settings shortcut appears only for the two audio failure texts, matched by
            // their translated wording, and only outside a call.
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
            // Remembered per model, so the click lambda stays the same object across
            // recompositions.
            val dismissAction = remember<() -> Unit>(model) {
                desktopMessageDismissAction(model)
            }
            TextButton(
                onClick =
                    dismissAction,
                modifier =
                    if (compact) Modifier.width(36.dp).fillMaxHeight() else Modifier,
                contentPadding =
                    if (compact) PaddingValues(0.dp) else ButtonDefaults.TextButtonContentPadding,
            ) {
                DesktopMessageDismissLabel()
            }
        }
    }
}

// Account choice control: an outlined button that opens a dropdown listing the outgoing accounts.
@Composable
fun AccountChoice(model: DesktopModel) {
    var expanded by remember { mutableStateOf(false) }
    val account = model.accounts.firstOrNull { it.id == model.outgoingPreviewAccountId }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { if (!model.requireAccount()) expanded = true },
            modifier = Modifier.testTag("call-account-choice"),
            enabled = !model.busy,
        ) {
            Text(account?.let { model.text.get("ac_call_using_choice", model.accountName(it)) } ?: model.text.get("ac_call_using"))
        }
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

/**
 * A navigation entry with a missed-count badge that appears only when count is positive. In
 * compact mode only the page icon is shown, and the label becomes the tooltip and the icon's
 * content description.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NavigationLabel(id: String, label: String, compact: Boolean, count: Int = 0) {
    BadgedBox(
        badge = {
            if (count > 0) Badge(Modifier.testTag("missed-count")) { NavigationLabelCount(count) }
        },
    ) {
        if (compact) TooltipArea(tooltip = { NavigationLabelTooltip(label) }) { NavigationLabelItem(id, label) }
        else Text(label)
    }
}

/**
 * Picks the compact or full dialer layout from the available height. Example: at font scale 1.0
 * the limit is 460dp, and at 1.5 it is 540dp. The result reaches DialNumberEntry as its landscape
 * parameter.
 */
@Composable
internal fun DialerScreen(model: DesktopModel, registerKeys: ((KeyEvent) -> Boolean) -> Unit, registerPointer: ((Offset) -> Unit) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Use the compact entry when the available height cannot fit the keypad at the current font scale.
        val compact = maxHeight < (300 + 160 * model.settings.fontScale).dp
        DialNumberEntry(model, compact, Modifier.fillMaxSize(), registerKeys, registerPointer)
    }
}

/**
 * The dial button. While no account exists it stays enabled even if canDial is false, so a press
 * still reaches model.dial.
 */
@Composable fun DialAction(model: DesktopModel) {
    val dial = remember(model) { model::dial }

    Button(onClick = dial, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("dial"), enabled = model.accounts.isEmpty() || model.canDial) { Text(model.text["ca_call_262"]) }
}

// Keypad grid: rows of keys with letters, each key a clickable surface whose shape
// depends on the desktop skin.
@Composable
private fun DialPad(
    enabled: Boolean,
    onKey: (Char) -> Unit,
    text: DesktopText,
    keepEditorFocus: Boolean = false,
    modifier: Modifier = Modifier,
    flexible: Boolean = false,
    onLongZero: (() -> Unit)? = null
) {
    // Sub-labels indexed by key position (row times three plus column) in "123456789*0#". Example:
    // key 5 at row 1, column 1 gives index 4, "JKL", and key 0 gives index 10, "+".
    val letters = listOf("", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", "")
    // A flexible pad takes its size from the caller's modifier. Otherwise it fills the width and
    // is 296dp tall.
    val baseModifier = if (flexible) modifier else modifier.fillMaxWidth().height(296.dp)
    BoxWithConstraints(baseModifier) {
        // Four rows with three 4dp gaps between them. Example: 296dp gives (296-12)/4 = 71dp per
        // row.
        val rowH = (maxHeight - 12.dp) / 4
        // Digit and letters are stacked when a row is at least 48dp times the font scale, and side
        // by side otherwise. Example: a 71dp row stacks them up to a font scale of about 1.47.
        val vertical = rowH >= 48.dp * LocalDensity.current.fontScale
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            "123456789*0#".chunked(3).forEachIndexed { row, keys ->
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    keys.forEachIndexed { column, key ->
                        val keyModifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("key-$key")
                        // Key shape by skin: PAPIER uses 10dp corners, NOC uses circles only in
                        // the stacked layout, and every other skin uses 16dp corners.
                        val keyShape = when (LocalDesktopSkin.current) {
                            ProductSkin.PAPIER -> RoundedCornerShape(10.dp)
                            ProductSkin.NOC -> if (vertical) CircleShape else RoundedCornerShape(16.dp)
                            else -> RoundedCornerShape(16.dp)
                        }
                        val keyContent: @Composable () -> Unit = {
                            DialPadKeyContent(
                                vertical = vertical,
                                key = key,
                                letters = letters,
                                row = row,
                                column = column
                            )
                        }
                        // With keepEditorFocus the keys cannot take focus, so clicking them leaves
                        // the caret in the number field. A long click is offered only on the 0
                        // key, and only when onLongZero is given. The content colour drops to 38%
                        // alpha while the pad is disabled.
                        Surface(
                            keyModifier
                                .focusProperties { canFocus = !keepEditorFocus }
                                .combinedClickable(
                                    enabled = enabled,
                                    role = Role.Button,
                                    onClick = { onKey(key) },
                                    onLongClick = if (key == '0') onLongZero else null,
                                    onLongClickLabel = if (key == '0' && onLongZero != null) text.get("ca_insert_plus") else null
                                ),
                            keyShape,
                            Color.Transparent,
                            MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 1f else .38f),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) { keyContent() }
                    }
                }
            }
        }
    }
}

// Row of call action buttons: answer when a call is incoming, and hang up or decline.
@Composable
private fun CallActions(model: DesktopModel) {
    // Call action buttons. The answer button exists only for an incoming call, and the hang-up
    // button's label changes between decline and end call. Both use weight 1f, so two buttons
    // split the row equally.
    val incoming = model.call.callState == SipCallFrame.STATE_INCOMING
    val t = model.text
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        if (incoming) Button(model::answer, Modifier.weight(1f).heightIn(min = 54.dp).testTag("answer"), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF19743B), contentColor = Color.White)) { PhoneIcon(PhoneSymbol.PHONE, modifier = Modifier.size(24.dp)); Spacer(Modifier.width(8.dp)); Text(t["ca_answer"]) }
        Button(model::hangup, Modifier.weight(1f).heightIn(min = 54.dp).testTag("hangup"), colors = ButtonDefaults.buttonColors(containerColor = DesktopDanger, contentColor = Color.White)) { PhoneIcon(PhoneSymbol.HANGUP, modifier = Modifier.size(24.dp)); Spacer(Modifier.width(8.dp)); Text(t[if (incoming) "ca_decline" else "ca_end_call"]) }
    }
}

/**
 * Draws the same mark as desktopLogo on a Canvas of the given size with a caller-chosen tint,
 * using fractions of the canvas instead of the logo's 100-unit viewport.
 */
@Composable
private fun DragonFlyMark(size: Dp, tint: Color) {
    Canvas(Modifier.size(size)) {
        val width = this.size.width
        val height = this.size.height
        // A stroke of 5.5% of the width matches the logo's 5.5 units out of 100. The wing outlines
        // use stroke / 1.8, about 3 units, as the logo's wing paths do.
        val stroke = width * 0.055f
        // Draws a short horizontal bar at the given height. It is drawn at 17%, 32% and 47% of the
        // height.
        fun body(y: Float) = drawLine(tint, Offset(width*0.49f, height*y), Offset(width*0.56f, height*y), stroke, StrokeCap.Round)
        body(.17f); body(.32f); body(.47f)
        drawLine(tint, Offset(width*.25f, height*.16f), Offset(width*.49f, height*.33f), stroke, StrokeCap.Round)
        drawLine(tint, Offset(width*.74f, height*.16f), Offset(width*.56f, height*.33f), stroke, StrokeCap.Round)
        // Two closed wing outlines. Both start at (52%, 27%) and mirror each other across the
        // middle.
        drawPath(Path().apply { moveTo(width*.52f, height*.27f); cubicTo(width*.36f,height*.34f,width*.24f,height*.50f,width*.24f,height*.68f); cubicTo(width*.24f,height*.86f,width*.49f,height*.94f,width*.52f,height*.52f); close() }, tint, style = Stroke(stroke / 1.8f, join = StrokeJoin.Round))
        drawPath(Path().apply { moveTo(width*.52f, height*.27f); cubicTo(width*.67f,height*.34f,width*.79f,height*.50f,width*.79f,height*.68f); cubicTo(width*.79f,height*.86f,width*.56f,height*.94f,width*.52f,height*.52f); close() }, tint, style = Stroke(stroke / 1.8f, join = StrokeJoin.Round))
    }
}

/**
 * True when motherKey is exactly 40 hex digits in any case, or when server, after trimming and
 * removing a "sip:" prefix, is a dotted host name with an optional port from 1 to 65535. Without a
 * port, "5061" is checked instead and passes. Example: "sip:host.pl:5060" passes, and
 * "host.pl:70000" matches the pattern but fails the range check.
 */
private fun isValidConfig(motherKey: String, server: String) = motherKey.trim().matches(Regex("(?i)[0-9A-F]{40}")) || 
    server.trim().removePrefix("sip:").let { Regex("""[A-Za-z0-9][A-Za-z0-9.-]*\.[A-Za-z]{2,63}(?::[1-9][0-9]{0,4})?""").matches(it) && it.substringAfter(':', "5061").toIntOrNull() in 1..65535 }

// A labelled dropdown for picking an audio device; an empty selection means the default device.
@Composable
fun DeviceChoice(
    label: String,
    selected: String,
    devices: List<AudioDevice>,
    text: DesktopText,
    onSelect: (String) -> Unit,
) {
    // The label is shown above the button. The menu's first entry selects the default device and
    // passes "" to onSelect.
    var expanded by remember { mutableStateOf(false) }
    Text(label)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // A blank selection or "default" shows the default label. A name that no listed device
            // has, or one whose description is blank, shows the unavailable label.
            val selectedLabel = when {
                selected.isBlank() || selected == "default" -> text.get("desktop_audio_default")
                else -> devices.firstOrNull { it.name == selected }?.description?.takeIf(String::isNotBlank)
                    ?: text.get("desktop_audio_selected_unavailable")
            }
            Text(selectedLabel)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(text.get("desktop_audio_default")) },
                onClick = { expanded = false; onSelect("") },
            )
            // Devices without a usable description are listed by their 1-based position and name,
            // for example "2. hw:1".
            devices.forEachIndexed { index, device ->
                DropdownMenuItem(
                    text = { Text(device.description?.takeIf(String::isNotBlank) ?: "${index + 1}. ${device.name}") },
                    onClick = { expanded = false; onSelect(device.name) },
                )
            }
        }
    }
}

/**
 * Minutes and seconds, each padded to at least two digits. Minutes do not wrap into hours.
 * Example: 125 gives "02:05", and 3725 gives "62:05".
 */
internal fun formatDuration(seconds: Long): String =
    "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)

/**
 * Uses the account's own label, or the profile's label when the account label is blank.
 */
internal fun DesktopAccount.displayName(): String = label.ifBlank { profile.label }

/**
 * For the OTOTELEFON service profile a fixed label replaces the server name. Every other server is
 * shown unchanged.
 */
internal fun desktopServerLabel(server: String): String =
    if (ProductServiceProfile.forServer(server) == ProductServiceProfile.OTOTELEFON) "203.0.113.10" else server

/**
 * A toggle that shows the server label and the port in small text.
 */
@Composable
internal fun DesktopServerDetails(
    t: DesktopText,
    server: String,
    port: String,
) {
    // Collapses again whenever the server or port changes.
    var expanded by remember(server, port) { mutableStateOf(false) }
    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.testTag("server-details-toggle"),
    ) {
        Text(t["ac_technical_details"])
    }
    if (expanded) {
        Text(
            t["ca_server_port", desktopServerLabel(server), port],
            modifier = Modifier.testTag("server-details"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The number editor used by the dialer: text field, suggestion list, keypad and dial button. The
 * model's number is the shared value, and every edit goes through DesktopDialEditor and then
 * applyEditorValue. Keys come through the handler this function registers with the root box, and
 * pointer presses through the pointer handler.
 */
@Composable
private fun DialNumberEntry(model: DesktopModel, landscape: Boolean, modifier: Modifier = Modifier, registerKeys: (((KeyEvent) -> Boolean) -> Unit), registerPointer: (((Offset) -> Unit) -> Unit)) {
    val text = model.text
    val focus = remember { FocusRequester() }
    val clipboard = LocalClipboardManager.current
    // Local copy of the number with its selection. The caret starts at the end.
    val fieldState = remember { mutableStateOf(TextFieldValue(model.number, TextRange(model.number.length))) }
    // The character that a handled key press has already inserted, kept so that the KEY_TYPED
    // event which follows it can be consumed.
    val pendingTypedCharacter = remember { mutableStateOf<Char?>(null) }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // A change of window focus drops any pending character, so a KEY_TYPED from before the change
    // is not consumed by mistake.
    LaunchedEffect(windowFocused) { pendingTypedCharacter.value = null }
    // Waits one frame so that the text field's focus target is attached, then focuses it.
    LaunchedEffect(Unit) { withFrameNanos { }; focus.requestFocus() }
    // Takes in number changes made from outside, such as a callback or a picked suggestion, and
    // puts the caret at the end. When the field already holds that text, the selection is left
    // alone.
    LaunchedEffect(model.number) { if (fieldState.value.text != model.number) fieldState.value = TextFieldValue(model.number, TextRange(model.number.length)) }
    val suggestionsDismissed = remember { mutableStateOf(false) }
    // Index of the highlighted suggestion, where -1 means none. Any change to the text resets it.
    val chosen = remember { mutableStateOf(-1) }
    // The field keeps the raw text, letters included, for name search.
    fun apply(value: DesktopDialEditor.Value) = applyEditorValue(model, fieldState, suggestionsDismissed, chosen, value)
    fun current() = currentEditorValue(fieldState)
    val suggestionsBounds = remember { mutableStateOf(Rect.Zero) }
    LaunchedEffect(fieldState.value.text) { chosen.value = -1 }
    // Registers the pointer handler once and removes it on dispose.
    DisposableEffect(Unit) { pointerEffect(registerPointer, suggestionsBounds, suggestionsDismissed) }
    val dismissed = suggestionsDismissed.value
    // Suggestions are worked out again only when the text, contacts, history or dismissal change.
    // While dismissed the list is empty, which also turns off the arrow, Escape and Enter handling
    // below.
    val suggestions = remember(fieldState.value.text, model.contacts, model.history, dismissed) { if (dismissed) emptyList() else desktopSuggestions(fieldState.value.text, model.contacts, model.history) }
    // A pick fills in the suggestion's number and closes the list.
    fun select(index: Int) = selectSuggestion(suggestions, focus, model, fieldState, suggestionsDismissed, chosen, index)
    val keysHandler: (KeyEvent) -> Boolean = handler@{ event ->
        val awt = event.awtEventOrNull
        // Swallow the KEY_TYPED that follows a key press already inserted below.
        if (awt?.id == java.awt.event.KeyEvent.KEY_TYPED) {
            // Consumed only when the typed character equals the one just inserted. The pending
            // value is cleared in either case, so at most one KEY_TYPED is consumed per press.
            val typedCharacter = pendingTypedCharacter.value
            return@handler typedCharacter != null && typedCharacter == awt.keyChar.also { pendingTypedCharacter.value = null }
        }
        // A key release also clears the pending character, so a KEY_TYPED after it goes through.
        if (event.type == KeyEventType.KeyUp) { pendingTypedCharacter.value = null; return@handler false }
        if (event.type != KeyEventType.KeyDown) return@handler false
        pendingTypedCharacter.value = null
        // Alt and Meta combinations are left to the window and the focused field.
        if (event.isAltPressed || event.isMetaPressed) return@handler false
        when {
            // Arrow keys move the highlight, clamped to the list. Example: with 3 suggestions,
            // Down from 2 stays at 2, and Up from -1 goes to 0.
            event.key == Key.DirectionDown && suggestions.isNotEmpty() -> { chosen.value = (chosen.value + 1).coerceAtMost(suggestions.lastIndex); true }
            event.key == Key.DirectionUp && suggestions.isNotEmpty() -> { chosen.value = (chosen.value - 1).coerceAtLeast(0); true }
            event.key == Key.Escape && suggestions.isNotEmpty() -> { suggestionsDismissed.value = true; true }
            // Enter picks the highlighted suggestion. With nothing highlighted, text containing a
            // letter picks the first suggestion, and any other text dials.
            event.key == Key.Enter || event.key == Key.NumPadEnter ->
                if (chosen.value >= 0) { select(chosen.value); true }
                else if (fieldState.value.text.any { it.isLetter() } && suggestions.isNotEmpty()) { select(0); true }
                else { model.dial(); true }
            // Paste inserts the clipboard text through the editor, which decides what it keeps.
            // The key is consumed even when the clipboard holds no text.
            event.isCtrlPressed && event.key == Key.V -> { clipboard.getText()?.text?.let { apply(DesktopDialEditor.insert(current(), it)) }; focus.requestFocus(); true }
            // Selects all text in the field directly, without going through the editor or the
            // model.
            event.isCtrlPressed && event.key == Key.A -> { focus.requestFocus(); fieldState.value = fieldState.value.copy(selection = TextRange(0, fieldState.value.text.length)); true }
            event.key == Key.Backspace -> { apply(DesktopDialEditor.deleteBeforeCursor(current())); focus.requestFocus(); true }
            // Digits, +, * and # and letters are inserted here rather than by the text field. The
            // AWT key character is saved so that the KEY_TYPED event that follows is consumed
            // instead of typed a second time.
            !event.isCtrlPressed && (event.utf16CodePoint.toChar().let { it in "0123456789+*#" || it.isLetter() }) -> {
                awt?.let { pendingTypedCharacter.value = it.keyChar }
                apply(DesktopDialEditor.insert(current(), event.utf16CodePoint.toChar().toString())); focus.requestFocus(); true
            }
            else -> false
        }
    }
    // The handler closes over this composition's suggestions and state. The registered wrapper
    // reads this State each time, so it always calls the newest closure.
    val currentKeys = rememberUpdatedState(keysHandler)
    // Registered once. On dispose the slot gets a handler that returns false, so keys pass through
    // when the dialer is gone.
    DisposableEffect(Unit) { keysEffect(registerKeys, currentKeys) }
    val entry = @Composable {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (suggestions.isNotEmpty()) {
                // Records the list's bounds in root coordinates, and the pointer handler uses them
                // to tell presses inside from presses outside.
                Surface(modifier = Modifier.fillMaxWidth()
                    .onGloballyPositioned { suggestionsBounds.value = it.boundsInRoot() }
                    .testTag("dial-suggestions"), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                    Column(
                        modifier = Modifier
                            .height(run {
                                // Shows at most 3 rows in the compact layout and 4 otherwise, at
                                // 82dp or 92dp per row. Longer lists scroll. Example: 5
                                // suggestions in the full layout give 4 × 92 = 368dp.
                                val shown = suggestions.size.coerceAtMost(if (landscape) 3 else 4)
                                ((if (landscape) 82 else 92) * shown).dp
                            })
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        suggestions.forEachIndexed { index, item ->
                            Row(modifier = Modifier.fillMaxWidth().height(if (landscape) 78.dp else 88.dp).clickable { select(index) }.background(if (index == chosen.value) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                // An entry with a blank name is shown with the history symbol and
                                // its number as the title. Any other entry uses the contacts
                                // symbol.
                                Icon(if (item.name.isBlank()) PhoneSymbol.HISTORY.vector() else PhoneSymbol.CONTACTS.vector(), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Text(item.name.ifBlank { item.number }, softWrap = false, maxLines = 1, fontWeight = FontWeight.SemiBold)
                                    Text(item.number, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1)
                                }
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Changes made in the field itself, such as typing it did not pass to the handler,
                // or mouse selection, go through acceptInput together with the new selection.
                OutlinedTextField(value = fieldState.value, onValueChange = { apply(DesktopDialEditor.acceptInput(current(), it.text, it.selection.start, it.selection.end)) }, modifier = Modifier.weight(1f).focusRequester(focus).testTag("number"), singleLine = true, label = { Text(text["dial_number_label"]) })
                TooltipArea(tooltip = { Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.inverseSurface) { Text(text["delete_digit"], color = MaterialTheme.colorScheme.inverseOnSurface, modifier = Modifier.padding(8.dp)) } }) {
                    IconButton(onClick = { apply(DesktopDialEditor.deleteBeforeCursor(current())) }) { Icon(PhoneSymbol.DELETE.vector(), text["delete_digit"]) }
                }
            }
        }
    }
    // Keypad presses insert at the caret and then dismiss the suggestions. The dismissal must come
    // after apply, because apply shows them again. A long press on 0 inserts "+" only when the
    // selection starts at position 0.
    val keys = @Composable { boxModifier: Modifier ->
        DialPad(!model.busy, { apply(DesktopDialEditor.insert(current(), it.toString())); suggestionsDismissed.value = true }, text, true, boxModifier, true, { if (minOf(fieldState.value.selection.start, fieldState.value.selection.end) == 0) apply(DesktopDialEditor.insert(current(), "+")); suggestionsDismissed.value = true })
    }
    // In the compact layout the entry takes 44% of the width and the keypad 56%. The account
    // choice and microphone notice scroll in the space above the entry.
    if (landscape) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(.44f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                DesktopScrollColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    AccountChoice(model)
                    DesktopMicrophoneNotice(model)
                }
                entry()
                DialAction(model)
            }
            keys(Modifier.weight(.56f).fillMaxHeight())
        }
    } else Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        DesktopMicrophoneNotice(model); AccountChoice(model); entry(); keys(Modifier.weight(1f).fillMaxWidth()); DialAction(model)
    }
}

private fun setNumberFieldValue(field: MutableState<TextFieldValue>, value: TextFieldValue) {
    field.value = value
}

private fun setSuggestionsDismissed(dismissed: MutableState<Boolean>, value: Boolean) {
    dismissed.value = value
}

private fun setChosenIndex(chosen: MutableState<Int>, value: Int) {
    chosen.value = value
}

private fun boundsOf(bounds: MutableState<Rect>): Rect =
    bounds.value

/**
 * Dismisses the suggestions when a press falls outside their recorded bounds. Until the list has
 * been positioned the bounds are Rect.Zero, which contains no point, so every press counts as
 * outside.
 */
private fun onPointerPosition(
    suggestionsBounds: MutableState<Rect>,
    suggestionsDismissed: MutableState<Boolean>,
    position: Offset,
) {
    if (!boundsOf(suggestionsBounds).contains(position)) {
        setSuggestionsDismissed(suggestionsDismissed, true)
    }
}

// Dismisses the suggestions on a pointer press outside their bounds while the entry is shown.
private fun DisposableEffectScope.pointerEffect(
    registerPointer: ((Offset) -> Unit) -> Unit,
    suggestionsBounds: MutableState<Rect>,
    suggestionsDismissed: MutableState<Boolean>,
): DisposableEffectResult {
    registerPointer { position ->
        onPointerPosition(suggestionsBounds, suggestionsDismissed, position)
    }
    // Leaves a handler that does nothing, so presses are ignored after the entry leaves
    // composition.
    return onDispose { registerPointer {} }
}

/**
 * Builds the editor's value from the field's text, selection start and selection end.
 */
internal fun currentEditorValue(field: MutableState<TextFieldValue>): DesktopDialEditor.Value =
    DesktopDialEditor.Value(field.value.text, field.value.selection.start, field.value.selection.end)

/**
 * Single path for edits. It stores the text and selection in the field, reports the text to the
 * model, shows the suggestions again and clears the highlight. Callers that want the list hidden
 * must dismiss it after calling this.
 */
internal fun applyEditorValue(
    model: DesktopModel,
    field: MutableState<TextFieldValue>,
    suggestionsDismissed: MutableState<Boolean>,
    chosen: MutableState<Int>,
    value: DesktopDialEditor.Value,
) {
    setNumberFieldValue(
        field,
        TextFieldValue(value.text, selection = TextRange(value.start, value.end)),
    )
    model.editNumber(value.text)
    setSuggestionsDismissed(suggestionsDismissed, false)
    setChosenIndex(chosen, -1)
}

/**
 * Puts the chosen suggestion's number in the field with the caret at the end. An index that no
 * longer exists in the list does nothing.
 */
private fun selectSuggestion(
    suggestions: List<DesktopSuggestion>,
    focus: FocusRequester,
    model: DesktopModel,
    field: MutableState<TextFieldValue>,
    suggestionsDismissed: MutableState<Boolean>,
    chosen: MutableState<Int>,
    index: Int,
) {
    val suggestion = suggestions.getOrNull(index) ?: return
    applyEditorValue(model, field, suggestionsDismissed, chosen, DesktopDialEditor.setTextCursorAtEnd(suggestion.number))
    // Dismisses again after applyEditorValue, which had shown the list, so the list closes after a
    // pick.
    setSuggestionsDismissed(suggestionsDismissed, true)
    setChosenIndex(chosen, -1)
    focus.requestFocus()
}

private fun currentKeyHandler(currentKeys: State<(KeyEvent) -> Boolean>) =
    currentKeys.value

// Routes key events to the latest handler while the entry is shown.
private fun DisposableEffectScope.keysEffect(
    registerKeys: ((KeyEvent) -> Boolean) -> Unit,
    currentKeys: State<(KeyEvent) -> Boolean>,
): DisposableEffectResult {
    registerKeys { event -> currentKeyHandler(currentKeys)(event) }
    // Leaves a handler that consumes nothing once the entry is gone.
    return onDispose { registerKeys { false } }
}

// The call screen: the peer, the call state and duration, the DTMF keypad, mute and hold
// controls, audio devices, and the waiting-call and call action areas.
@Composable
internal fun CallScreen(model: DesktopModel) {
    // The call screen. Peer, state and duration are at the top. The middle area shows either the
    // DTMF pad or the scrolling call controls. The waiting-call card and the call actions are at
    // the bottom.
    val c = model.call
    val t = model.text
    val incoming = c.callState == SipCallFrame.STATE_INCOMING
    // The DTMF pad closes again for each new call id.
    var showDtmf by remember(c.callId) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            desktopCallPeer(model),
            modifier = Modifier.testTag("call-peer"),
            style = if (incoming) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // When the number resolves to a contact name, the name is the title and the raw number is
        // shown below it.
        if (model.contactName(c.callerNumber, c.restricted) != null) {
            Text(c.callerNumber.orEmpty(), style = MaterialTheme.typography.bodySmall)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // State label: incoming first, then active, then a special wording when cityRoute is
            // set, and otherwise plain calling.
            Text(
                t.get(
                    when {
                        incoming -> "pr_incoming_call"
                        c.callState == SipCallFrame.STATE_ACTIVE -> "ca_call"
                        c.cityRoute -> "ca_calling_via_ddi_number"
                        else -> "ca_calling"
                    }
                ),
                modifier = Modifier.weight(1f).testTag("call-state"),
                style = MaterialTheme.typography.bodyMedium
            )
            if (c.callState == SipCallFrame.STATE_ACTIVE) {
                // A clock for the duration that ticks every second. It keeps running only while
                // the call is active, because the state lives inside this branch.
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                LaunchedEffect(c.connectedAtMillis) { while (true) { delay(1000); now = System.currentTimeMillis() } }
                // Whole seconds since connection. A missing connection time gives 0, and a
                // negative value is shown as 0. Example: connected at 1,000 ms and now at 126,000
                // ms gives 125 seconds, shown as "02:05".
                val elapsed = (now - (c.connectedAtMillis ?: now)) / 1000
                Text(
                    formatDuration(elapsed.coerceAtLeast(0)),
                    modifier = Modifier.testTag("duration")
                )
            }
        }
        DesktopRecordingIndicator(model)
        // Digits sent so far, or a dash when none have been sent, with the button that switches
        // between the DTMF pad and the call controls.
        if (c.callState == SipCallFrame.STATE_ACTIVE) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t.get("desktop_dtmf_sent", model.dtmfDigits.ifEmpty { "—" }),
                modifier = Modifier.weight(1f).testTag("dtmf-sent"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            OutlinedButton(onClick = { showDtmf = !showDtmf }, modifier = Modifier.testTag("dtmf-toggle")) {
                Text(t.get(if (showDtmf) "ca_back_to_call" else "ca_dtmf_keypad"))
            }
        }
        if (showDtmf && c.callState == SipCallFrame.STATE_ACTIVE) {
            // Each key press goes straight to model.dtmf. The pad can take focus here, because no
            // editor needs to keep it.
            DialPad(
                enabled = true,
                onKey = model::dtmf, text = t,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                flexible = true
            )
        } else {
            DesktopScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
                DesktopMessage(model)
                DesktopMicrophoneNotice(model)
                desktopCallDestination(model)?.let { Text(it, modifier = Modifier.testTag("call-destination"), style = MaterialTheme.typography.bodySmall) }
                c.transferredBy?.let { Text(t.get("ca_transferred_by", it), style = MaterialTheme.typography.bodySmall) }
                if (c.callState == SipCallFrame.STATE_ACTIVE) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Switch(c.muted, { model.mute(it) }, modifier = Modifier.testTag("mute"))
                        Text(t.get(if (c.muted) "ca_call_in_progress_microphone_muted" else "ca_mute"))
                    }
                    // Hold is disabled while holdState is 2 or while an attended or blind transfer
                    // is in progress.
                    val canHold = c.holdState != 2 && c.attendedTransfer?.inProgress != true && c.blindTransfer?.inProgress != true
                    // Requests hold when the state is not 1 or 3, and requests resume when it is.
                    OutlinedButton(
                        onClick = { model.hold(c.holdState !in setOf(1, 3)) },
                        modifier = Modifier.testTag("hold"),
                        enabled = canHold
                    ) {
                        CallScreenHoldContent(t, c)
                    }
                    // One status line for each of states 1 and 3 and for any negative state. Other
                    // values show no line.
                    if (c.holdState == 1) Text(t.get("ca_call_on_hold"))
                    if (c.holdState == 3) Text(t.get("pr_audio_is_on_hold_locally_the"))
                    if (c.holdState < 0) Text(t.get("ca_hold_status_unknown"))
                    // The device list is refreshed before the audio dialog opens, so that it lists
                    // the devices present now.
                    var showAudio by remember { mutableStateOf(false) }
                    OutlinedButton(
                        onClick = { model.refreshAudioDevices(); showAudio = true },
                        modifier = Modifier.testTag("call-audio")
                    ) {
                        CallScreenAudioContent(t)
                    }
                    if (showAudio) DesktopDialog(
                        onDismissRequest = { showAudio = false },
                        confirmButton = { TextButton(onClick = { showAudio = false }) { Text(t["close"]) } },
                        title = { Text(t["ac_audio"]) },
                        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { DesktopConversationAudio(model) } },
                    )
                    DesktopCallExtras(model)
                }
            }
        }
        // Shown at the bottom in every call state. Both composables receive the model and decide
        // what to draw from it.
        DesktopWaitingCallCard(model)
        DesktopWaitingCallActions(model)
        CallActions(model)
    }
}

/** The red of destructive actions (hang up, quit). */
val DesktopDanger = Color(0xFFC62828)

/**
 * The skin used by code outside DesktopTheme, POMARANCZ by default. DesktopTheme replaces it with
 * the chosen skin.
 */
val LocalDesktopSkin = staticCompositionLocalOf { ProductSkin.POMARANCZ }
/**
 * Null outside a DesktopTheme that was given a text. For that reason readers such as the dismiss
 * label use safe calls.
 */
val LocalDesktopText = staticCompositionLocalOf<DesktopText?> { null }

/**
 * Material colours for the chosen skin, the text scale chosen in settings, and the skin and
 * wording for the parts that read them.
 */
@Composable
fun DesktopTheme(
    skin: ProductSkin,
    fontScale: Float,
    text: DesktopText? = LocalDesktopText.current,
    content: @Composable () -> Unit,
) {
    // Each skin picks a light or dark Material scheme and sets its own primary and secondary
    // colours. Only PAPIER also sets background and surface.
    val colors = when (skin) {
        ProductSkin.CLASSIC -> lightColorScheme(primary = Color(0xFF1565C0), secondary = Color(0xFF455A64))
        ProductSkin.GRANAT -> lightColorScheme(primary = Color(0xFF1F3A68), secondary = Color(0xFF3D5A80))
        ProductSkin.NOC -> darkColorScheme(primary = Color(0xFFFFB74D), secondary = Color(0xFF90A4AE))
        ProductSkin.PAPIER -> lightColorScheme(primary = Color(0xFF5D4037), secondary = Color(0xFF795548), background = Color(0xFFFBF8F1), surface = Color(0xFFFBF8F1))
        ProductSkin.POMARANCZ -> lightColorScheme(primary = Color(0xFFE8711A), secondary = Color(0xFF8D5B3A))
    }
    // Keeps the current pixel density and replaces only the font scale. Text sized in sp grows
    // with the setting, dp layout stays the same, and code that reads LocalDensity fontScale gets
    // the setting.
    val density = LocalDensity.current
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(
            LocalDesktopSkin provides skin,
            LocalDesktopText provides text,
            LocalDensity provides Density(density.density, fontScale),
            content = content,
        )
    }
}

/** The application mark, drawn in its own colour (the window icon and the header). */
fun desktopLogo(): ImageVector {
    val tint = SolidColor(Color(0xFFE8711A))
    fun ImageVector.Builder.line(x1: Float, y1: Float, x2: Float, y2: Float) =
        addPath(PathData { moveTo(x1, y1); lineTo(x2, y2) }, stroke = tint, strokeLineWidth = 5.5f, strokeLineCap = StrokeCap.Round)
    // A 24dp icon drawn in a 100 × 100 viewport. The three bars are at y 17, 32 and 47, the two
    // lines run to the centre, and the two wing outlines use thinner 3-unit strokes.
    return ImageVector.Builder("bitCaller", 24.dp, 24.dp, 100f, 100f).apply {
        listOf(17f, 32f, 47f).forEach { y -> line(49f, y, 56f, y) }
        line(25f, 16f, 49f, 33f)
        line(74f, 16f, 56f, 33f)
        addPath(PathData { moveTo(52f, 27f); curveTo(36f, 34f, 24f, 50f, 24f, 68f); curveTo(24f, 86f, 49f, 94f, 52f, 52f); close() }, stroke = tint, strokeLineWidth = 3f, strokeLineJoin = StrokeJoin.Round)
        addPath(PathData { moveTo(52f, 27f); curveTo(67f, 34f, 79f, 50f, 79f, 68f); curveTo(79f, 86f, 56f, 94f, 52f, 52f); close() }, stroke = tint, strokeLineWidth = 3f, strokeLineJoin = StrokeJoin.Round)
    }.build()
}

@Composable
private fun DesktopMessageAudioLabel(model: DesktopModel) = Text(model.text["desktop_audio_settings"])

/**
 * Built once per model in DesktopMessage and used as the dismiss button's click action.
 */
private fun desktopMessageDismissAction(model: DesktopModel): () -> Unit = { model.dismissMessage() }

/** The message's dismiss button: a close mark. */
@Composable
private fun DesktopMessageDismissLabel() = Icon(Icons.Default.Close, LocalDesktopText.current?.get("close"))

/**
 * Counts over 99 are shown as "99+". Example: 150 shows "99+" and 42 shows "42".
 */
@Composable
private fun NavigationLabelCount(count: Int) = Text(if (count > 99) "99+" else count.toString())

@Composable
private fun NavigationLabelTooltip(label: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.inverseSurface) {
        Text(label, color = MaterialTheme.colorScheme.inverseOnSurface, modifier = Modifier.padding(8.dp))
    }
}

/**
 * The page icon, with the label as its content description.
 */
@Composable
private fun NavigationLabelItem(id: String, label: String) = Icon(navigationIcon(id), label)

/** One keypad key: the digit with its letters below it, or beside it when rows are low. */
@Composable
private fun DialPadKeyContent(vertical: Boolean, key: Char, letters: List<String>, row: Int, column: Int) {
    // The letter sub-label is looked up from the key's row and column in the shared letters list.
    // Keys with an empty entry show an empty second line.
    val letter = letters[row * 3 + column]
    if (vertical) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(key.toString(), style = MaterialTheme.typography.headlineSmall)
            Text(letter, style = MaterialTheme.typography.labelSmall)
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            Text(key.toString(), style = MaterialTheme.typography.titleLarge)
            Text(letter, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Warns that no microphone was found, with a way to the audio settings. */
@Composable
private fun DesktopMicrophoneNotice(model: DesktopModel) {
    // Draws nothing unless the model reports a missing microphone.
    if (!model.microphoneMissing) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(model.text["desktop_microphone_missing"], Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { model.openSettings(DesktopSettingsPage.AUDIO) }) { Text(model.text["ac_audio"]) }
    }
}

@Composable
private fun CallScreenHoldContent(t: DesktopText, c: DesktopCore.State) {
    PhoneIcon(PhoneSymbol.HOLD, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    // Hold states 1 and 3 mean the call is held, so the button resumes it.
    Text(t[if (c.holdState in setOf(1, 3)) "ca_resume" else "ca_hold"])
}

@Composable
private fun CallScreenAudioContent(t: DesktopText) {
    PhoneIcon(PhoneSymbol.SOUND, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(t["ac_audio"])
}
