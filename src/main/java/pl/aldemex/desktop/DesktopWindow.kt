/*
 * Restores a desktop window's saved geometry and writes it back as the window changes. Saved
 * bounds from DesktopStore are clamped to the work area of the screen they overlap most, then
 * turned into Compose WindowState. RememberDesktopWindow applies that rectangle once the window is
 * showing and sets a minimum size. Move, resize, show and window-state events restart a 250 ms
 * single-shot Swing timer, which saves the last normal rectangle with a maximized flag. The normal
 * rectangle is kept apart so that a maximized window does not overwrite it.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowStateListener

import javax.swing.Timer

import kotlin.math.min

/** Reads each screen's desktop area, excluding the screen insets. */
internal fun desktopWorkAreas(): List<Rectangle> =
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
        val config = device.defaultConfiguration
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        // Subtracts the insets from the screen bounds, so a 1920x1080 screen at 0,0 with a
        // 40-pixel bottom inset gives a 1920x1040 area.
        Rectangle(config.bounds).apply {
            x += insets.left
            y += insets.top
            width -= insets.left + insets.right
            height -= insets.top + insets.bottom
        }
    }

/** Keeps the saved geometry within the screen it overlaps most. */
internal fun fitDesktopWindow(
    saved: DesktopWindowBounds?,
    areas: List<Rectangle>,
): DesktopWindowBounds {
    // With no saved bounds every score is 0, so the first area wins; an empty list makes maxBy
    // throw. A rectangle that misses an area gives a negative intersection size, which is clamped
    // to 0.
    val screen = areas.maxBy { area ->
        if (saved == null) {
            0L
        } else {
            val visible = area.intersection(
                Rectangle(saved.x, saved.y, saved.width, saved.height),
            )
            visible.width.coerceAtLeast(0).toLong() *
                visible.height.coerceAtLeast(0).toLong()
        }
    }
    // The lower bound is capped at the screen size so that coerceIn never gets min above max; on a
    // 500-pixel-wide area, a saved width of 810 becomes 500.
    val width = (saved?.width ?: 810).coerceIn(min(560, screen.width), screen.width)
    val height = (saved?.height ?: 700).coerceIn(min(400, screen.height), screen.height)
    // Without saved bounds the window is centred; otherwise it is shifted to lie fully inside the
    // area, e.g. x 1500 with width 810 on a 1920-wide area at 0 becomes 1110.
    return DesktopWindowBounds(
        x = (saved?.x ?: screen.x + (screen.width - width) / 2)
            .coerceIn(screen.x, screen.x + screen.width - width),
        y = (saved?.y ?: screen.y + (screen.height - height) / 2)
            .coerceIn(screen.y, screen.y + screen.height - height),
        width = width,
        height = height,
        maximized = saved?.maximized ?: false,
    )
}

/** Creates Compose state from the validated normal-window and placement snapshot. */
@Composable
fun rememberDesktopWindowState(store: DesktopStore): WindowState {
    // Computed once per composition, so later screen changes do not move the initial state.
    val bounds = remember {
        fitDesktopWindow(
            saved = runCatching { store.loadWindowBounds() }.getOrNull(),
            areas = desktopWorkAreas(),
        )
    }
    return rememberWindowState(
        placement = if (bounds.maximized) {
            WindowPlacement.Maximized
        } else {
            WindowPlacement.Floating
        },
        position = WindowPosition(bounds.x.dp, bounds.y.dp),
        width = bounds.width.dp,
        height = bounds.height.dp,
    )
}

/** Sets a minimum window size and persists the normal window rectangle. */
@Composable
fun RememberDesktopWindow(window: ComposeWindow, state: WindowState, store: DesktopStore) {
    DisposableEffect(window, store) {
        // The minimum size comes from the screen the window covers most when the effect starts.
        val initialScreen = desktopWorkAreas().maxBy { area ->
            val visible = area.intersection(window.bounds)
            visible.width.coerceAtLeast(0).toLong() * visible.height.coerceAtLeast(0)
        }
        window.minimumSize = Dimension(
            min(560, initialScreen.width),
            min(400, initialScreen.height),
        )
        // Holds the last floating rectangle and is updated by each save.
        var normal = fitDesktopWindow(
            saved = runCatching { store.loadWindowBounds() }.getOrNull(),
            areas = desktopWorkAreas(),
        )
        var initialBoundsPending = true
        fun save() {
            // Skip saving while minimised.
            if (state.isMinimized) return
            // Runs once: the fitted rectangle is pushed to both the Compose state and the AWT
            // window so that they agree.
            if (initialBoundsPending && window.isShowing) {
                // Apply the restored rectangle once, when the window is first showing.
                initialBoundsPending = false
                if (state.placement == WindowPlacement.Floating) {
                    state.size = DpSize(normal.width.dp, normal.height.dp)
                    state.position = WindowPosition(normal.x.dp, normal.y.dp)
                    window.setBounds(normal.x, normal.y, normal.width, normal.height)
                }
            }
            // Maximized is recorded only when the window exactly fills some work area.
            val maximized = state.placement == WindowPlacement.Maximized &&
                desktopWorkAreas().any { it == window.bounds }
            // In fullscreen, in a maximized state or at a zero size, the previous normal rectangle
            // is kept.
            if (
                !maximized &&
                state.placement != WindowPlacement.Fullscreen &&
                window.width > 0 &&
                window.height > 0
            ) {
                normal = DesktopWindowBounds(
                    window.x,
                    window.y,
                    window.width,
                    window.height,
                )
            }
            // Store failures are ignored, so saving never breaks the window.
            runCatching { store.saveWindowBounds(normal.copy(maximized = maximized)) }
        }
        // Each event restarts the timer, so a burst of moves yields one save 250 ms after the
        // last.
        val timer = Timer(250) { save() }.apply { isRepeats = false }
        val saveBoundsOnChange = object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) = timer.restart()
            override fun componentMoved(event: ComponentEvent) = timer.restart()
            override fun componentShown(event: ComponentEvent) = timer.restart()
        }
        val saveStateOnChange = WindowStateListener { timer.restart() }
        window.addComponentListener(saveBoundsOnChange)
        window.addWindowStateListener(saveStateOnChange)
        // Schedules a first save even if no event arrives, so the initial rectangle is still
        // applied.
        timer.restart()
        // Cancels any pending save and saves synchronously before removing the listeners.
        onDispose {
            timer.stop()
            save()
            window.removeComponentListener(saveBoundsOnChange)
            window.removeWindowStateListener(saveStateOnChange)
        }
    }
}
