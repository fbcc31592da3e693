/*
 * Starts openbox and shows a Swing frame, then lets an xmessage window take the focus away from
 * it. It then hands DesktopActivation.request a token built from launch arguments and expects the
 * frame to become active again before the polling deadline.
 */
package pl.aldemex.desktop

import java.util.concurrent.TimeUnit
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A later launch's activation token raises this process's window through activate-window.py,
 * under openbox on the X display (CI: xvfb-run), after another client's window took the focus.
 */
class DesktopActivationTest {
    /**
     * Polls every 100 ms and fails once 15 seconds pass without the condition holding.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (!condition()) {
            assertTrue(System.nanoTime() < deadline, "condition not reached")
            Thread.sleep(100)
        }
    }

    @Test
    fun launchTokenRaisesTheWindowOverAnotherClient() {
        assertNotNull(System.getenv("DISPLAY"), "needs an X display")
        val manager = ProcessBuilder("openbox").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        var other: Process? = null
        val frame = JFrame("bitCaller")
        try {
            // Gives openbox a second to take over the display before the frame is shown.
            Thread.sleep(1000)
            SwingUtilities.invokeAndWait { frame.setSize(300, 200); frame.isVisible = true }
            until { frame.isActive }
            other = ProcessBuilder("xmessage", "-geometry", "+400+300", "other").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // The test goes on only after the other window has taken the focus, so the last wait
            // measures the activation alone.
            until { !frame.isActive }
            val arguments = DesktopActivation.launchArguments(arrayOf("--open"), "launcher_TIME0")
            DesktopActivation.request(DesktopActivation.token(arguments))
            until { frame.isActive }
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose)
            other?.destroy()
            manager.destroy()
            // Waits for openbox to exit so a following test starts on a display without it.
            manager.waitFor()
        }
    }
}
