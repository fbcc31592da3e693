/*
 * Checks that a missed-call notification's action returns through DesktopNotification's callback
 * together with its activation token. The test starts a notification daemon and builds a
 * DesktopModel with network, updates and ringer off. It waits until the notifications name on the
 * session bus has an owner, then shows the notification. It finds the notification's id with a
 * probe Notify, emits ActivationToken and then ActionInvoked for that id, and expects one
 * callback.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

/**
 * Runs notifications.py through DesktopNotification against notification-daemon on the session bus
 * (CI: xvfb-run -a dbus-run-session); the daemon's ActionInvoked signal is sent with gdbus.
 */
class DesktopNotificationTest {
    /**
     * Merges stderr into stdout and reads to the end before waiting up to 5 s. The text is
     * returned whatever the exit status.
     */
    private fun gdbus(vararg arguments: String): String {
        val process = ProcessBuilder(listOf("gdbus") + arguments).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor(5, TimeUnit.SECONDS) }
    }

    @Test
    fun missedCallActionComesBackWithItsActivationToken() {
        assertNotNull(System.getenv("DBUS_SESSION_BUS_ADDRESS"), "needs a session bus")
        val daemon = ProcessBuilder("/usr/lib/notification-daemon/notification-daemon").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val root = Files.createTempDirectory("notification-test")
        val model = DesktopModel(
            store = DesktopStore(root, MemorySecrets()), networkEnabled = false, updatesEnabled = false, enableRinger = false,
            recordingStore = DesktopRecordings(root.resolve("recordings")), contactsStore = DesktopContactsStore(root.resolve("data")),
        )
        val actions = LinkedBlockingQueue<Triple<Pair<String, Long>, String, String?>>()
        try {
            // Up to 50 passes, each sleeping 100 ms while NameHasOwner does not answer true.
            repeat(50) {
                if (!gdbus("call", "--session", "--dest", "org.freedesktop.DBus", "--object-path", "/org/freedesktop/DBus",
                        "--method", "org.freedesktop.DBus.NameHasOwner", "org.freedesktop.Notifications").contains("true")) Thread.sleep(100)
            }
            DesktopNotification { identity, action, token -> actions.put(Triple(identity, action, token)) }.use { notification ->
                val missed = DesktopHistoryEntry(accountId = "a1", peer = "600100200", direction = DesktopCallDirection.INCOMING,
                    outcome = DesktopCallOutcome.MISSED, startedAtMillis = 42)
                notification.updateMissed(missed, model)
                // Gives the notification 1.5 s to reach the daemon before the probe.
                Thread.sleep(1500)
                // The daemon numbers notifications in order, so a probe after ours tells its id.
                val probe = Regex("uint32 (\\d+)").find(gdbus("call", "--session", "--dest", "org.freedesktop.Notifications",
                    "--object-path", "/org/freedesktop/Notifications", "--method", "org.freedesktop.Notifications.Notify",
                    "probe", "0", "", "probe", "", "[]", "{}", "1"))!!.groupValues[1].toLong()
                val shown = (probe - 1).toString()
                // ActivationToken is emitted before ActionInvoked, as the notification spec orders
                // them, so the callback gets the token with the action.
                for ((signal, value) in listOf("ActivationToken" to "token_TIME7", "ActionInvoked" to "callback")) {
                    gdbus("emit", "--session", "--object-path", "/org/freedesktop/Notifications",
                        "--signal", "org.freedesktop.Notifications.$signal", shown, value)
                }
                // The identity pairs the entry's accountId and startedAtMillis: "a1" and 42.
                assertEquals(Triple("a1" to 42L, "callback", "token_TIME7"), actions.poll(5, TimeUnit.SECONDS))
            }
        } finally {
            // The model and the daemon are shut down even when an assertion fails.
            model.close()
            daemon.destroy()
        }
    }
}
