/*
 * Provides desktop layout pieces for Compose: a scrolling column driven by wheel, keyboard and
 * scrollbar, a page that keeps its actions below that column, and a modal dialog sized to the
 * viewport. Composition locals carry the viewport size, an optional shared count of open dialogs
 * and whether scroll columns take focus by themselves. DesktopDialog adds itself to the modal
 * count on entering composition and leaves it through desktopDisposeDialog. It puts focus in place
 * with desktopFocusDialog, routes keys through desktopDialogKeyHandler and lays out its content
 * with desktopDialogBody, which reuses DesktopScrollColumn for the body text.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Used when nothing is provided; DesktopDialog subtracts a 24 dp margin from it, so the default
 * gives 786 by 626 dp before the width cap.
 */
val LocalDesktopViewport = staticCompositionLocalOf { DpSize(810.dp, 650.dp) }
/**
 * With the null default no count is kept; a provider owns the state and sees how many dialogs are
 * currently composed.
 */
val LocalDesktopModalCount = staticCompositionLocalOf<MutableState<Int>?> { null }
val LocalDesktopBackIsPinned = staticCompositionLocalOf { false }
/**
 * When false, DesktopScrollColumn never requests focus on its own.
 */
val LocalDesktopScrollAutoFocus = staticCompositionLocalOf { true }

/**
 * Scrollable column with a desktop scrollbar and keyboard scrolling
 * (page up/down, home/end, arrow keys). [onManualScroll] is called whenever
 * the user scrolls by wheel, keyboard or scrollbar.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DesktopScrollColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(12.dp),
    scroll: ScrollState = rememberScrollState(),
    onManualScroll: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Key callbacks cannot suspend, so scrollTo is launched in this scope.
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // True while this column or anything inside it holds focus, so auto focus does not pull focus
    // away from a child field.
    val hasFocus = remember { mutableStateOf(false) }
    val autoFocus = LocalDesktopScrollAutoFocus.current
    // Wrapped so the collector and the modifiers always call the latest callback without
    // restarting the effect.
    val manualScroll = rememberUpdatedState(onManualScroll)

    // Keyed on the scroll state, so passing a different state restarts the collection; scrollbar
    // drags and presses reported on its interaction source count as manual scrolls.
    LaunchedEffect(scroll) {
        scroll.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start ||
                interaction is PressInteraction.Press ||
                interaction is DragInteraction.Stop
            ) {
                manualScroll.value()
            }
        }
    }

    // Once the content is scrollable, take focus after a frame so keyboard scrolling works.
    LaunchedEffect(autoFocus, scroll.maxValue) {
        // Zero means nothing to scroll, and ScrollState reports Int.MAX_VALUE before its first
        // layout, so both are excluded.
        if (autoFocus && scroll.maxValue in 1 until Int.MAX_VALUE) {
            // Waits one frame so the focus target is attached before focus is requested.
            withFrameNanos { }
            if (!hasFocus.value) focusRequester.requestFocus()
        }
    }

    // The preview handler only reports the scroll and never consumes, so it fires even when the
    // key later scrolls nothing, such as Home at the top or with a modifier held.
    val viewportModifier = modifier
        .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { manualScroll.value() }
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.PageDown, Key.PageUp, Key.MoveHome, Key.MoveEnd,
                    Key.DirectionDown, Key.DirectionUp -> manualScroll.value()
                }
            }
            // Returning false lets the event continue to children and then to onKeyEvent below.
            false
        }
        .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown ||
                event.isCtrlPressed || event.isAltPressed || event.isMetaPressed ||
                event.isShiftPressed || scroll.maxValue <= 0
            ) return@onKeyEvent false
            // Page keys move 85 percent of the viewport and arrows 48 px, clamped to the range.
            // With a 600 px viewport and value 100, PageUp gives 100 - 510 = -410, clamped to 0.
            val target = when (event.key) {
                Key.PageDown -> scroll.value + (scroll.viewportSize * 0.85f).toInt()
                Key.PageUp -> scroll.value - (scroll.viewportSize * 0.85f).toInt()
                Key.MoveHome -> 0
                Key.MoveEnd -> scroll.maxValue
                Key.DirectionDown -> scroll.value + 48
                Key.DirectionUp -> scroll.value - 48
                else -> null
            }?.coerceIn(0, scroll.maxValue) ?: return@onKeyEvent false
            // Nothing to move, for example End at the bottom; the key is not consumed, so it can
            // reach a parent, and no manual scroll is reported.
            if (target == scroll.value) return@onKeyEvent false
            manualScroll.value()
            // The event is consumed while the scroll runs asynchronously.
            scope.launch { scroll.scrollTo(target) }
            true
        }
        .onFocusChanged { hasFocus.value = it.hasFocus }
        .focusRequester(focusRequester)
        .focusable()

    // The end padding of 14 dp keeps content clear of the 10 dp scrollbar overlaid at the right
    // edge.
    Box(modifier = viewportModifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(end = 14.dp)
                .verticalScroll(scroll),
            verticalArrangement = verticalArrangement,
            content = content
        )
        // matchParentSize makes the scrollbar span the visible viewport rather than the full
        // content height.
        Box(Modifier.matchParentSize()) {
            if (scroll.maxValue > 0) {
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scroll),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(10.dp)
                        .testTag("vertical-scrollbar")
                        .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                            // The Initial pass reports the press before the scrollbar itself
                            // handles it.
                            manualScroll.value()
                        },
                    style = LocalScrollbarStyle.current.copy(
                        unhoverColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .65f),
                        hoverColor = MaterialTheme.colorScheme.primary
                    )
                )
            }
        }
    }
}

/**
 * Lays the scrolling content above the actions; weight(1f) gives the content all remaining height,
 * so the actions stay visible whatever the scroll position.
 */
@Composable
fun DesktopPage(
    modifier: Modifier = Modifier,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DesktopScrollColumn(
            Modifier.weight(1f).fillMaxWidth(),
            content = content
        )
        actions()
    }
}

@Composable
fun DesktopDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    onConfirm: (() -> Unit)? = null,
    initialFocus: FocusRequester? = null,
    previewKey: ((KeyEvent) -> Boolean)? = ::desktopDefaultDialogPreviewKey,
    maxWidth: Dp = 680.dp,
    tonalElevation: Dp = 6.dp,
    bodyScroll: ScrollState = rememberScrollState(),
    onManualScroll: () -> Unit = {}
) {
    val viewport = LocalDesktopViewport.current
    val modalCount = LocalDesktopModalCount.current
    // Keyed on the counter: each entry into composition adds one and disposal removes it, and a
    // changed provider moves the count from the old state to the new one.
    DisposableEffect(modalCount) {
        modalCount?.let { it.value += 1 }
        onDispose { desktopDisposeDialog(modalCount) }
    }
    val focusRequester = remember { FocusRequester() }
    val hasFocus = remember { mutableStateOf(false) }
    // A new initialFocus requester resets this, so each requester is tried once.
    val waitingForInitialFocus = remember(initialFocus) { mutableStateOf(initialFocus != null) }
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Read inside Dialog, so this is the dialog window's focus, not the main window's.
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        // Re-runs when window focus, surface focus or the pending flag changes; when focus leaves
        // everything in the dialog, hasFocus turns false and the surface is refocused.
        LaunchedEffect(windowFocused, hasFocus.value, waitingForInitialFocus.value) {
            desktopFocusDialog(windowFocused, initialFocus, focusRequester, waitingForInitialFocus, hasFocus)
        }
        Surface(
            modifier = Modifier
                .onPreviewKeyEvent { event ->
                    desktopDialogKeyHandler(previewKey, onDismissRequest, onConfirm)(event)
                }
                .onFocusChanged { hasFocus.value = it.hasFocus }
                .focusRequester(focusRequester)
                .focusable()
                .widthIn(max = maxWidth)
                .width((viewport.width - 24.dp).coerceAtLeast(200.dp))
                .heightIn(max = (viewport.height - 24.dp).coerceAtLeast(160.dp))
                .testTag("desktop-dialog"),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = tonalElevation
        ) {
            desktopDialogBody(
                bodyScroll,
                onManualScroll,
                title,
                text,
                dismissButton,
                confirmButton
            )
        }
    }
}

/** Lets every key through to the dialog's content. */
internal fun desktopDefaultDialogPreviewKey(event: KeyEvent): Boolean = false

/** Takes a closed dialog off the shared modal count. */
internal fun desktopDisposeDialog(modalCount: MutableState<Int>?) {
    // Clamped at zero so extra disposals cannot make the count negative.
    modalCount?.let { it.value = (it.value - 1).coerceAtLeast(0) }
}

/**
 * Puts focus into the dialog once its window has it: the caller's first field while that is
 * still pending, otherwise the dialog surface when nothing inside holds focus.
 */
internal suspend fun desktopFocusDialog(
    windowFocused: Boolean,
    initialFocus: FocusRequester?,
    focusRequester: FocusRequester,
    waiting: MutableState<Boolean>,
    hasFocus: MutableState<Boolean>,
) {
    // Does nothing while the window lacks focus; the effect runs again once it gains it.
    if (!windowFocused) return
    // One frame lets the requesters attach first.
    withFrameNanos { }
    if (initialFocus != null && waiting.value) {
        // A failed request is ignored, and the flag is cleared anyway, so the caller's field gets
        // one attempt and later runs fall back to the surface.
        runCatching { initialFocus.requestFocus() }
        waiting.value = false
    } else if (!hasFocus.value) {
        // Only when nothing in the dialog holds focus, so a focused child keeps it.
        runCatching { focusRequester.requestFocus() }
    }
}

/** Escape dismisses, Enter confirms when the dialog has a confirm action; other keys go to [previewKey]. */
internal fun desktopDialogKeyHandler(
    previewKey: ((KeyEvent) -> Boolean)?,
    onDismissRequest: () -> Unit,
    onConfirm: (() -> Unit)?,
): (KeyEvent) -> Boolean = { event ->
    when {
        // Escape is handled before previewKey and always consumed.
        event.type == KeyEventType.KeyDown && event.key == Key.Escape -> { onDismissRequest(); true }
        // Enter and NumPadEnter are consumed only when onConfirm is set; otherwise they reach
        // previewKey, whose default returns false.
        event.type == KeyEventType.KeyDown && onConfirm != null &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter) -> { onConfirm(); true }
        else -> previewKey?.invoke(event) ?: false
    }
}

/** Title, scrolling body and the buttons aligned to the end. */
@Composable
internal fun desktopDialogBody(
    bodyScroll: ScrollState,
    onManualScroll: () -> Unit,
    title: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    dismissButton: (@Composable () -> Unit)?,
    confirmButton: @Composable () -> Unit,
) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        title?.let {
            // Titles get the headline text style unless they set their own.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.headlineSmall) { it() }
        }
        text?.let {
            // A weight with fill = false lets the body shrink so the title and buttons still fit
            // under the height cap, without growing past its content.
            DesktopScrollColumn(Modifier.weight(1f, fill = false), scroll = bodyScroll, onManualScroll = onManualScroll) { it() }
        }
        // The dismiss button, when given, sits before confirm, and both are pushed to the end with
        // 8 dp between them.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            dismissButton?.invoke()
            confirmButton()
        }
    }
}
