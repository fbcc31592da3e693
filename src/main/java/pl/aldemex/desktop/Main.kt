/*
 * Starts the desktop app and routes keyboard input during calls. If a system property does not
 * mark the process as bootstrapped, control passes to the bootstrapper. Otherwise a daemon thread
 * reads argument arrays from standard input into a bounded queue, which the Compose application
 * receives. The call keyboard composable wraps content and keeps focus on itself during a call
 * while the window is focused and no modal is open. It maps keys to DTMF, answer and hang-up
 * actions on the model.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.*
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.application
import java.io.DataInputStream
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import pl.aldemex.sip.call.SipCallFrame

fun main(args: Array<String>) {
    DesktopBootstrap.initializeFontCache()
    DesktopPlatforms.current.initialize()
    // An existing skiko.data.path setting is kept; only when unset does it default to a "skiko"
    // folder under the config root.
    System.setProperty("skiko.data.path", System.getProperty("skiko.data.path", DesktopStore.defaultConfigRoot().resolve("skiko").toString()))
    // Without the property set to "true", the bootstrapper runs with the same arguments and main
    // returns without opening a window.
    if (System.getProperty("bitcaller.bootstrapped") != "true") {
        DesktopBootstrap.main(args)
        return
    }
    // Capacity is 32, so put blocks the reader thread whenever the application has not yet taken
    // queued entries.
    val instanceArguments = LinkedBlockingQueue<Array<String>>(32)
    Thread({
        try {
            val input = DataInputStream(System.`in`)
            while (true) instanceArguments.put(DesktopInstance.readArguments(input))
        } catch (e: Exception) {
            // Any read failure ends the reader thread.
        }
    }, "bitcaller-parent-links").apply {
        // As a daemon, the thread blocked on standard input does not keep the JVM alive after the
        // application exits.
        isDaemon = true
        start()
    }
    desktopApplication(instanceArguments)
}

private fun desktopApplication(arguments: BlockingQueue<Array<String>>) {
    application {
        DesktopApplication(arguments)
    }
}

@Composable
@OptIn(ExperimentalComposeUiApi::class)
fun DesktopCallKeyboard(
    model: DesktopModel,
    windowFocused: Boolean = LocalWindowInfo.current.isWindowFocused,
    content: @Composable () -> Unit,
) {
    val call = model.call
    val requester = remember { FocusRequester() }
    val modalCount = remember { mutableStateOf(0) }
    var focused by remember { mutableStateOf(false) }
    // The effect restarts whenever the call, window focus, own focus or modal count changes, so
    // focus is reclaimed after any of them.
    LaunchedEffect(call.inCall, call.callId, call.callState, windowFocused, focused, modalCount.value) {
        if (call.inCall && windowFocused && modalCount.value == 0) {
            // Waiting one frame lets the modifiers from this composition, including
            // focusable(call.inCall), apply before focus is requested.
            withFrameNanos { }
            if (!focused) requester.requestFocus()
        }
    }
    // The handler returns true to consume a key. Enter is consumed only for an incoming call, and
    // Escape only while in a call.
    val onKey = remember(call, windowFocused, model) {
        { event: KeyEvent ->
            modalCount.value == 0 && windowFocused && event.type == KeyEventType.KeyDown && !event.isAltPressed && !event.isMetaPressed &&
                when {
                    // Digits, '*' and '#' send a tone only on an active call without Ctrl. AWT
                    // KEY_TYPED events are skipped, so only the key-down event sends the tone.
                    call.callState == SipCallFrame.STATE_ACTIVE && !event.isCtrlPressed && event.utf16CodePoint.toChar().let { it in "0123456789*#" } && event.awtEventOrNull?.id != java.awt.event.KeyEvent.KEY_TYPED -> {
                        model.dtmf(event.utf16CodePoint.toChar()); true
                    }
                    event.key == Key.Enter || event.key == Key.NumPadEnter -> { if (call.callState == SipCallFrame.STATE_INCOMING) model.answer(); call.callState == SipCallFrame.STATE_INCOMING }
                    event.key == Key.Escape -> { if (call.inCall) model.hangup(); call.inCall }
                    else -> false
                }
        }
    }
    Box(Modifier.fillMaxSize().onPreviewKeyEvent(onKey).onFocusChanged { focused = it.hasFocus }.focusRequester(requester).focusable(call.inCall).testTag("call-keyboard"), contentAlignment = Alignment.TopStart) {
        // Content receives the mutable modal count. While it is above zero, shortcuts and focus
        // requests are suppressed, and scroll auto-focus is off during calls.
        CompositionLocalProvider(
            LocalDesktopModalCount provides modalCount,
            LocalDesktopScrollAutoFocus provides !call.inCall,
        ) { content() }
    }
}
