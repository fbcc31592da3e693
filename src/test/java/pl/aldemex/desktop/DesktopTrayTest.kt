/*
 * Starts DesktopTray on the session bus and inspects it with gdbus. The test finds the tray's
 * StatusNotifierItem bus name, reads the menu layout, clicks a menu item and activates the item.
 * The actions and availability the tray reports arrive on blocking queues, which the test polls
 * with timeouts.
 */
package pl.aldemex.desktop

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs status-notifier.py through DesktopTray on the session bus (CI starts one with dbus-run-session). */
class DesktopTrayTest {
    private fun gdbus(vararg arguments: String): String {
        // Returns stdout and stderr merged. readText blocks until the process closes its output,
        // and the exit code is not checked.
        val process = ProcessBuilder(listOf("gdbus", "call", "--session") + arguments).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        process.waitFor(5, TimeUnit.SECONDS)
        return output
    }

    @Test
    fun menuFollowsUpdatesAndReportsClicks() {
        assertNotNull(System.getenv("DBUS_SESSION_BUS_ADDRESS"), "needs a session bus")
        val actions = LinkedBlockingQueue<String>()
        val availability = LinkedBlockingQueue<Boolean>()
        val text = DesktopText.forLanguage("en")
        DesktopTray(actions::put, availability::put).use { tray ->
            tray.update(text, true)
            // No tray host runs on this bus, so the helper reports itself unavailable.
            assertEquals(false, availability.poll(10, TimeUnit.SECONDS))
            // The tray's name is found among all names on the bus by its pattern.
            val name = Regex("org\\.kde\\.StatusNotifierItem-\\d+-1").find(
                gdbus("--dest", "org.freedesktop.DBus", "--object-path", "/org/freedesktop/DBus", "--method", "org.freedesktop.DBus.ListNames"),
            )!!.value
            // Parent 0, depth -1 and an empty property list ask for the whole menu with all
            // properties.
            val layout = gdbus("--dest", name, "--object-path", "/MenuBar", "--method", "com.canonical.dbusmenu.GetLayout", "--", "0", "-1", "[]")
            // After update(text, true), the do-not-disturb item is expected to show as toggled on.
            assertTrue(layout.contains("'label': <'${text["pr_do_not_disturb"]}'>") && layout.contains("'toggle-state': <1>"), layout)
            // Menu item 3 is the one the tray reports as QUIT.
            gdbus("--dest", name, "--object-path", "/MenuBar", "--method", "com.canonical.dbusmenu.Event", "3", "clicked", "<0>", "0")
            assertEquals("QUIT", actions.poll(5, TimeUnit.SECONDS))
            gdbus("--dest", name, "--object-path", "/StatusNotifierItem", "--method", "org.kde.StatusNotifierItem.Activate", "0", "0")
            assertEquals("SHOW", actions.poll(5, TimeUnit.SECONDS))
        }
    }
}
