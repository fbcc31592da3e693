/*
 * Builds each DesktopModel with testModel in its own subdirectory of one temporary root. Every
 * read and action on a model runs on the Swing thread through ui, and until polls there for up to
 * 15 s. registered waits for the model to go idle, saves a manual account and waits until it is
 * registered. Persistence tests read the written files back through fresh DesktopStore and
 * DesktopContactsStore instances. close() closes every model the test created.
 */
package pl.aldemex.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.product.ProductServiceProfile

// Each test drives DesktopModel as the application builds it (testModel). Logins differ per
// test, since every runtime in the process shares the stand-in's registrar.
class DesktopModelTest {
    private val root: Path = Files.createTempDirectory("model-test")
    private val models = mutableListOf<DesktopModel>()

    /**
     * Each name gets its own directory under root, so "alice" and "bob" keep separate settings,
     * history and contacts.
     */
    private fun model(name: String) = testModel(root.resolve(name)).also(models::add)

    /**
     * Returns the action's result, so conditions and assertions can read model state on the Swing
     * thread.
     */
    private fun <T> ui(action: () -> T): T = onSwing(action)

    private fun until(condition: () -> Boolean) {
        // 15_000_000_000 ns is 15 s.
        val deadline = System.nanoTime() + 15_000_000_000L
        while (!ui(condition)) {
            check(System.nanoTime() < deadline) { "condition not reached" }
            Thread.sleep(20)
        }
    }

    private fun registered(name: String, login: String): DesktopModel = model(name).also { model ->
        until { !model.busy }
        // The arguments are the profile, the login, the password "secret-" plus the login, the
        // server, the port as text, the label, and an empty callback.
        ui { model.saveManual(ProductServiceProfile.OTOTELEFON, login, "secret-$login", "sip.provider.example", "5060", name) {} }
        until { model.call.registered }
        // The core shows the runtime's first frame as registered before the registrar answers
        // (200 ms in the stand-in), so the test waits past that answer.
        Thread.sleep(1000)
    }

    @AfterEach
    fun close() = models.forEach(DesktopModel::close)

    @Test
    fun addedAccountRegisters() {
        val model = registered("alice", "5001")
        assertEquals(listOf("5001"), model.accounts.map { it.login })
        assertTrue(ui { model.accountConnected(model.accounts.single().id) })
    }

    @Test
    fun dialAnotherLocalAccountAndHangUp() {
        val alice = registered("alice", "2001")
        val bob = registered("bob", "2002")
        ui { alice.editNumber("2002"); alice.dial() }
        until { bob.call.callState == 1 }
        ui { alice.hangup() }
        // The call is hung up before bob answers, so alice records OUTGOING and bob MISSED.
        until { !alice.call.inCall && !bob.call.inCall }
        until { alice.history.singleOrNull()?.direction == DesktopCallDirection.OUTGOING }
        until { bob.history.singleOrNull()?.outcome == DesktopCallOutcome.MISSED }
    }

    @Test
    fun answerIncomingCall() {
        val alice = registered("alice", "3001")
        val bob = registered("bob", "3002")
        ui { alice.editNumber("3002"); alice.dial() }
        until { bob.call.callState == 1 }
        ui { bob.answer() }
        until { bob.call.callState == 6 && alice.call.callState == 6 }
        ui { bob.hangup() }
        // bob's only history entry turns ANSWERED once he hangs up the connected call.
        until { bob.history.singleOrNull()?.outcome == DesktopCallOutcome.ANSWERED }
    }

    @Test
    fun phoneOfTheStandInNetworkAnswersAndCalls() {
        val alice = registered("alice", "6001")
        ui { alice.editNumber("7001"); alice.dial() }
        until { alice.call.callState == 6 }
        ui { alice.hangup() }
        until { !alice.call.inCall }
        // The control file named by TELEFON_JNI_CONTROL gets the line "call 7001 6001". The test
        // then waits for an incoming call from 7001.
        File(System.getenv("TELEFON_JNI_CONTROL")).appendText("call 7001 6001\n")
        until { alice.call.callState == 1 && alice.call.callerNumber == "7001" }
        ui { alice.answer() }
        until { alice.call.callState == 6 }
        ui { alice.hangup() }
        until { alice.history.any { it.direction == DesktopCallDirection.INCOMING && it.outcome == DesktopCallOutcome.ANSWERED } }
    }

    @Test
    fun blockedNumberDoesNotRing() {
        val alice = registered("alice", "4001")
        val bob = registered("bob", "4002")
        assertTrue(ui { bob.blockNumber("4001") })
        // Waits until the block list is on disk, read through a fresh store, before alice dials.
        until { !bob.busy && DesktopStore(root.resolve("bob"), MemorySecrets()).loadSettings().blocking.numbers.isNotEmpty() }
        ui { alice.editNumber("4002"); alice.dial() }
        until { bob.history.singleOrNull()?.outcome == DesktopCallOutcome.BLOCKED }
        // Checked once the history shows BLOCKED: bob's call state is not 1.
        assertTrue(ui { bob.call.callState != 1 })
    }

    @Test
    fun doNotDisturbTurnsTheCallAway() {
        val alice = registered("alice", "8001")
        val bob = registered("bob", "8002")
        // Only doNotDisturb differs in the copied settings.
        ui { bob.saveSettings(bob.settings.copy(doNotDisturb = true)) }
        until { !bob.busy && bob.settings.doNotDisturb }
        ui { alice.editNumber("8002"); alice.dial() }
        until { bob.history.singleOrNull()?.outcome == DesktopCallOutcome.DO_NOT_DISTURB }
        until { !alice.call.inCall }
        assertTrue(ui { bob.call.callState != 1 })
    }

    @Test
    fun providerManagedAccountChangesItsPort() {
        val model = model("alice")
        until { !model.busy }
        // The import link sets managed=1, which the next wait confirms as managedPassword on the
        // single account.
        ui { model.confirmImport(model.preview("bitcaller://konto/?login=9001&password=secret-9001&managed=1&server=sip.provider.example"), "") {} }
        until { !model.busy && model.accounts.singleOrNull()?.managedPassword == true }
        val account = model.accounts.single()
        // The editor shows no password field for such an account, so none is given.
        ui { model.editCredentials(account.id, account.login, "", account.server, "5070") {} }
        // The port given as "5070" is read back as the number 5070.
        until { !model.busy && model.accounts.single().port == 5070 }
    }

    @Test
    fun savedContactIsStored() {
        val model = model("alice")
        until { !model.busy }
        ui { model.saveContact(DesktopContact(name = "Ola", numbers = listOf(DesktopContactNumber(number = "600100200")))) }
        until { model.contacts.size == 1 }
        // A fresh DesktopContactsStore reads the contacts directory under alice.
        assertEquals(listOf("Ola"), DesktopContactsStore(root.resolve("alice").resolve("contacts")).load().map { it.name })
    }

    @Test
    fun savedSettingsAreStored() {
        val model = model("alice")
        until { !model.busy }
        ui { model.saveSettings(model.settings.copy(doNotDisturb = true, ringtone = "gentle")) }
        until { model.settings.doNotDisturb }
        // A fresh store reads the settings file back, showing that both edited fields were
        // written.
        val saved = DesktopStore(root.resolve("alice"), MemorySecrets()).loadSettings()
        assertTrue(saved.doNotDisturb)
        assertEquals("gentle", saved.ringtone)
    }
}
