package pl.aldemex.desktop

import java.nio.file.Files
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pl.aldemex.sip.product.ProductServiceProfile

class DesktopStoreTest {
    /**
     * Each test instance gets its own temporary directory.
     */
    private val root = Files.createTempDirectory("store-test")
    private val store = DesktopStore(root, MemorySecrets())

    @Test
    fun settingsAndAccountsAreReadBackAndAnEditedProfileIsRefused() {
        val settings = DesktopSettings(language = "en", doNotDisturb = true, fontScale = 1.25f, ringVolume = 40)
        store.saveSettings(settings)
        assertEquals(settings, store.loadSettings())

        val account = DesktopAccount(login = "jan.kowalski", server = "sip.provider.example", label = "Biuro")
        store.saveAccount(account, "secret".toCharArray())
        // A loaded account has productSettings filled from settings, so the expected copy is
        // filled the same way.
        assertEquals(listOf(account.copy(productSettings = account.settings)), store.loadAccounts())
        assertArrayEquals("secret".toCharArray(), store.password(account.id))
        // A new account needs a password.
        assertThrows<IllegalArgumentException> { store.saveAccount(DesktopAccount(login = "ewa", server = "pbx.example.org")) }

        // The profile must follow the server: a file edited to pair them otherwise is refused.
        val file = root.resolve("accounts.properties")
        // Only the profile key is changed to CUSTOM; the server stays the provider's.
        Files.writeString(file, Files.readString(file).replace("profile=${ProductServiceProfile.OTOTELEFON}", "profile=${ProductServiceProfile.CUSTOM}"))
        assertThrows<DesktopStorageException> { store.loadAccounts() }
    }

    @Test
    fun historyKeepsNotesAndTheNewestCallsWithinTheirLimits() {
        // A history already holding 501 calls without a note.
        Properties().apply {
            // Written in the layout the store reads: a count, then entry.N.field keys, start times
            // 0 to 500.
            setProperty("count", "501")
            repeat(501) {
                mapOf("id" to "call-$it", "accountId" to "a1", "peer" to "600100200", "direction" to "INCOMING",
                    "outcome" to "ANSWERED", "startedAtMillis" to "$it", "durationSeconds" to "0")
                    .forEach { (key, value) -> setProperty("entry.$it.$key", value) }
            }
            Files.newOutputStream(root.resolve("history.properties")).use { out -> store(out, null) }
        }
        val entry = DesktopHistoryEntry(accountId = "a1", peer = "600100200", direction = DesktopCallDirection.INCOMING,
            outcome = DesktopCallOutcome.MISSED, startedAtMillis = 1_000)
        store.appendHistory(entry)
        // The newest 500 calls without a note are kept.
        assertEquals(listOf(entry.id, "call-498"), store.loadHistory().let { listOf(it.first().id, it.last().id) })
        store.saveNote(entry, "Oddzwonić po 15")
        // Appending the same call again keeps the note written earlier.
        store.appendHistory(entry.copy(durationSeconds = 5))
        assertEquals(listOf("Oddzwonić po 15"), store.loadHistory().map { it.note }.filter(String::isNotBlank))
        // One character over NOTE_LIMIT is refused.
        assertThrows<DesktopStorageException> { store.saveNote(entry, "x".repeat(DesktopStore.NOTE_LIMIT + 1)) }
        // A note for an unknown call is refused unless creating the entry is allowed.
        assertThrows<DesktopStorageException> { store.saveNote(entry.copy(id = "other"), "note") }
    }
}
