package pl.aldemex.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pl.aldemex.sip.product.ProductServiceProfile

/**
 * The main window's jobs through its test tags, on real models over the native stand-in: the model
 * under test shows the UI, a second model in the same process is the other party.
 */
@OptIn(ExperimentalTestApi::class)
class DesktopUiTest {
    @TempDir
    lateinit var home: Path

    private val models = mutableListOf<DesktopModel>()

    private class MemorySecrets : SecretStore {
        private val values = mutableMapOf<String, CharArray>()
        override fun save(accountId: String, password: CharArray) { values[accountId] = password.copyOf() }
        override fun load(accountId: String): CharArray? = values[accountId]?.copyOf()
        override fun delete(accountId: String) { values.remove(accountId) }
    }

    private fun model(name: String): DesktopModel {
        val root = home.resolve(name)
        return DesktopModel(
            store = DesktopStore(root, MemorySecrets()),
            updatesEnabled = false,
            enableRinger = false,
            recordingStore = DesktopRecordings(root.resolve("recordings")),
            contactsStore = DesktopContactsStore(root.resolve("contacts")),
        ).also(models::add)
    }

    private fun DesktopModel.account(login: String) {
        saveManual(ProductServiceProfile.forServer(SERVER), login, "secret", SERVER, "5060", "", {})
    }

    @AfterEach
    fun close() = models.forEach(DesktopModel::close)

    @Test
    fun addsAnAccountFromTheOnboarding() = runComposeUiTest {
        val model = model("a")
        setContent { DesktopUi(model) }
        onNodeWithTag("add-account").performClick()
        onNodeWithTag("account-server").performTextInput(SERVER)
        onNodeWithTag("account-login").performTextInput("100")
        onNodeWithTag("account-password").performTextInput("secret")
        onNodeWithTag("account-save").performClick()
        waitUntil(TIMEOUT) { model.accounts.size == 1 }
        assertEquals("100", model.accounts.single().login)
        onNodeWithTag("number").assertIsDisplayed()
    }

    @Test
    fun dialsAndHangsUp() = runComposeUiTest {
        val model = model("a").apply { account("100") }
        val peer = model("b").apply { account("200") }
        waitUntil(TIMEOUT) { model.call.registered && peer.call.registered }
        setContent { DesktopUi(model) }
        listOf("key-2", "key-0", "key-0").forEach { onNodeWithTag(it).performClick() }
        onNodeWithTag("dial").performClick()
        waitUntil(TIMEOUT) { model.call.inCall }
        onNodeWithTag("call-peer").assertIsDisplayed()
        onNodeWithTag("hangup").performClick()
        waitUntil(TIMEOUT) { !model.call.inCall }
        onNodeWithTag("number").assertIsDisplayed()
    }

    @Test
    fun answersAnIncomingCall() = runComposeUiTest {
        val model = model("a").apply { account("100") }
        val peer = model("b").apply { account("200") }
        waitUntil(TIMEOUT) { model.call.registered && peer.call.registered }
        setContent { DesktopUi(model) }
        peer.editNumber("100")
        peer.dial()
        waitUntil(TIMEOUT) { model.call.callState == 1 }
        onNodeWithTag("answer").performClick()
        waitUntil(TIMEOUT) { model.call.callState == 6 }
        onNodeWithTag("duration").assertIsDisplayed()
        onNodeWithTag("hangup").performClick()
        waitUntil(TIMEOUT) { !model.call.inCall }
    }

    private companion object {
        const val SERVER = "pbx.example.org"
        const val TIMEOUT = 15_000L
    }
}
