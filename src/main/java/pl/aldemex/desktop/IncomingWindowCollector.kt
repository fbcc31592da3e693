/*
 * Collects call state, call id and do-not-disturb triples and restores, raises and flags the
 * window for a ringing call.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds the show callback as State so it always calls the newest lambda.
 */
private class IncomingWindowCollector(
    private val window: ComposeWindow,
    private val state: WindowState,
    private val latestShow: State<() -> Unit>,
) : FlowCollector<Triple<Int, Long, Boolean>> {
    override suspend fun emit(
        value: Triple<Int, Long, Boolean>,
    ) {
        // The window stays on top only for an incoming call outside do-not-disturb.
        val incoming = value.first == 1 && !value.third
        // Set on every emission, so always-on-top is cleared once state code 1 ends or
        // do-not-disturb turns on.
        window.isAlwaysOnTop = incoming
        if (incoming) {
            latestShow.value()
            state.isMinimized = false
            requestIncomingWindowAttention(window)
        }
    }
}
