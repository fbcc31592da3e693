package pl.aldemex.desktop

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.product.ColleagueConfig
import pl.aldemex.sip.product.InternalDirectoryEntry

/**
 * Two installations of the same customer on this machine's network: one announces its extension
 * through avahi-publish-interface.py, the other finds it with avahi-browse and the liveness probe.
 * Needs avahi-daemon on the system bus (CI: .ci/run starts both).
 */
class DesktopDiscoveryTest {
    private fun colleague(accountId: String, login: String, extension: String, name: String) = ColleagueConfig(
        server = "sip.provider.example", login = login, enabled = true, extensionConfirmed = true,
        extension = extension, presentedName = name, accountId = accountId,
    )

    @Test
    fun announcedColleagueIsFoundByAnotherInstallation() {
        assertNotNull(desktopDiscoveryLan(), "needs a network with multicast")
        val states = LinkedBlockingQueue<DesktopDiscoveryState>()
        // Only the browsing side's states are collected, so the announcer's callback ignores them.
        val announcing = DesktopDiscovery(UUID.randomUUID(), {})
        val browsing = DesktopDiscovery(UUID.randomUUID(), states::add)
        try {
            announcing.update(listOf(colleague("a", "firma.101", "101", "Anna")))
            browsing.update(listOf(colleague("b", "firma.102", "102", "Bartek")))
            // Browsing runs under account "b", whose own extension 102 is announced as well.
            browsing.browse("b")
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            // poll gives null after a second with no new state, which counts as not found yet; the
            // loop drains states until one lists Anna with 101 or 30 seconds pass.
            while (states.poll(1, TimeUnit.SECONDS)?.peers?.contains(InternalDirectoryEntry("Anna", "101")) != true) {
                assertTrue(System.nanoTime() < deadline, "colleague not found")
            }
        } finally {
            // Both are closed even when an assertion fails, so no announcement outlives the test.
            announcing.close()
            browsing.close()
        }
    }
}
