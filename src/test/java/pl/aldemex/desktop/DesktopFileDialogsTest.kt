/*
 * Runs DesktopFileDialogs.choose against a Python portal script on the session bus. That script
 * answers every request with accept or cancel. withPortal starts the script and waits for it to
 * print READY. It runs the dialog under a 30-second preemptive timeout and stops the script
 * afterwards. An accepted save returns a path in the downloads folder; a cancelled open returns
 * null.
 */
package pl.aldemex.desktop

import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier

/**
 * Runs file-chooser.py through DesktopFileDialogs against the portal stand-in
 * (stubs/portal/file-chooser-portal.py) on the session bus (CI: dbus-run-session). The deadline
 * keeps a portal that is not reached from leaving the test in the Swing chooser.
 */
class DesktopFileDialogsTest {
    private fun <T> withPortal(answer: String, action: suspend () -> T): T {
        assertNotNull(System.getenv("DBUS_SESSION_BUS_ADDRESS"), "needs a session bus")
        val portal = ProcessBuilder("/usr/bin/python3", "-B", "stubs/portal/file-chooser-portal.py", answer).start()
        try {
            // The script's first line must be READY before choose runs, so the request finds the
            // portal on the bus.
            assertEquals("READY", portal.inputStream.bufferedReader().readLine())
            // assertTimeoutPreemptively runs the action on another thread and aborts it after 30
            // s. runBlocking lets it call the suspending choose.
            return assertTimeoutPreemptively(Duration.ofSeconds(30), ThrowingSupplier { runBlocking { action() } })
        } finally {
            portal.destroy()
            portal.waitFor()
        }
    }

    @Test
    fun savedFileComesBackFromThePortalAndACancelledChoiceIsNull() {
        val text = DesktopText.install()
        val saved = withPortal("accept") {
            DesktopFileDialogs.choose(DesktopFileDialogs.Mode.SAVE, text, "Eksport", "kontakty żółć.vcf")
        }
        // The suggested name, with Polish letters and a space, comes back unchanged under
        // downloads().
        assertEquals(DesktopFileDialogs.downloads().resolve("kontakty żółć.vcf"), saved)
        assertNull(withPortal("cancel") { DesktopFileDialogs.choose(DesktopFileDialogs.Mode.OPEN, text, "Import") })
    }
}
