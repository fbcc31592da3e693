/*
 * Drives DesktopUi through Compose test tags on DesktopModel instances made by testModel. Each
 * model lives in its own folder under a temporary home and is closed after the test. The Compose
 * clock is advanced by hand: until polls a condition on the Swing thread through onSwing and steps
 * one frame between checks. Tests that need a call first save accounts on SERVER and wait for
 * registration. They then click through the dialer, call, settings and account screens, reading
 * the model's state to confirm each step.
 */
package pl.aldemex.desktop

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import pl.aldemex.sip.product.ProductCallAccountChoice
import pl.aldemex.sip.product.InternalDirectoryEntry
import pl.aldemex.sip.product.ProductServiceProfile

/**
 * The main window's jobs through its test tags, on real models over the native stand-in: the model
 * under test shows the UI, a second model in the same process is the other party.
 */
class DesktopUiTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val home = TemporaryFolder()

    /**
     * Every model made here by model() or testModel is collected and closed in close().
     */
    private val models = mutableListOf<DesktopModel>()

    /**
     * newFolder fails on a name used twice, so each name is used once per test.
     */
    private fun model(name: String) = testModel(home.newFolder(name).toPath()).also(models::add)

    private fun <T> ui(action: () -> T): T = onSwing(action)

    // The test clock moves only here: the call screen's duration ticker would never let an
    // advancing clock go idle. The deadline is the test's own.
    private fun until(condition: () -> Boolean) {
        // TIMEOUT is in milliseconds, so 15,000 ms becomes 15 s in nanoseconds.
        val deadline = System.nanoTime() + TIMEOUT * 1_000_000
        while (!ui(condition)) {
            check(System.nanoTime() < deadline) { "condition not reached" }
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
        // One more frame after the condition holds, so the UI shows the state just reached.
        compose.mainClock.advanceTimeByFrame()
    }

    @Before
    fun manualClock() {
        // Each test starts with a stopped clock; only checksTheExtensionAndAddsAColleague turns
        // auto-advance back on.
        compose.mainClock.autoAdvance = false
    }

    private fun registered(vararg shown: DesktopModel) {
        until { shown.all { it.call.registered } }
        // The core shows the runtime's first frame as registered before the registrar answers.
        Thread.sleep(1000)
    }

    // Two registered models, logins and passwords from the stand-in's user list
    // (src/test/resources/native-users.txt); the first one is shown.
    private fun shownWithPeer(): Pair<DesktopModel, DesktopModel> {
        val (model, peer) = listOf("1001" to "secret1", "1002" to "secret2").map { (login, password) ->
            model(login).also {
                until { !it.busy }
                // Saves the account with the server's profile on port 5060, after waiting until
                // the model is not busy.
                ui { it.saveManual(ProductServiceProfile.forServer(SERVER), login, password, SERVER, "5060", "", {}) }
            }
        }
        registered(model, peer)
        // Content is set only once both models are registered.
        compose.setContent { DesktopUi(model) }
        return model to peer
    }

    @After
    fun close() = models.forEach(DesktopModel::close)

    @Test
    fun addsAnAccountFromTheOnboarding() {
        val model = model("a")
        until { !model.busy }
        compose.setContent { DesktopUi(model) }
        compose.onNodeWithTag("add-account").performClick()
        compose.onNodeWithTag("account-server").performTextInput(SERVER)
        compose.onNodeWithTag("account-login").performTextInput("1001")
        compose.onNodeWithTag("account-password").performTextInput("secret1")
        compose.onNodeWithTag("account-save").performClick()
        until { model.accounts.size == 1 }
        assertEquals("1001", model.accounts.single().login)
        // After the save, the dialer's number field is expected on screen.
        compose.onNodeWithTag("number").assertIsDisplayed()
    }

    @Test
    fun dialsAndHangsUp() {
        val (model) = shownWithPeer()
        // Keys 1, 0, 0 and 2 type 1002, the peer's login.
        listOf("key-1", "key-0", "key-0", "key-2").forEach { compose.onNodeWithTag(it).performClick() }
        compose.onNodeWithTag("dial").performClick()
        until { model.call.inCall }
        compose.onNodeWithTag("call-peer").assertIsDisplayed()
        compose.onNodeWithTag("hangup").performClick()
        until { !model.call.inCall }
        compose.onNodeWithTag("number").assertIsDisplayed()
    }

    @Test
    fun answersAnIncomingCall() {
        val (model, peer) = shownWithPeer()
        // The peer dials 1001, the shown model's login, on the Swing thread.
        ui { peer.editNumber("1001"); peer.dial() }
        // Waits for call state 1 before answering, and for state 6 afterwards, when the duration
        // is shown.
        until { model.call.callState == 1 }
        compose.onNodeWithTag("answer").performClick()
        until { model.call.callState == 6 }
        compose.onNodeWithTag("duration").assertIsDisplayed()
        compose.onNodeWithTag("hangup").performClick()
        until { !model.call.inCall }
    }

    @Test
    fun asksForTheAccountBeforeACall() {
        val model = model("a")
        listOf("1001" to "secret1", "1003" to "secret3").forEach { (login, password) ->
            until { !model.busy }
            // Both accounts go to the same model, and each is saved only after the previous one
            // appears in its account list.
            ui { model.saveManual(ProductServiceProfile.forServer(SERVER), login, password, SERVER, "5060", "", {}) }
            until { model.accounts.any { it.login == login } }
        }
        registered(model)
        compose.setContent { DesktopUi(model) }
        compose.onNodeWithTag("nav-settings").performClick()
        compose.onNodeWithTag("settings-call-account").performClick()
        compose.onNodeWithTag("call-account-ASK").performClick()
        // With ASK chosen, dialing 1002 asks which account to call from and starts no call.
        until { model.settings.callAccountChoice == ProductCallAccountChoice.ASK }
        compose.onNodeWithTag("nav-dialer").performClick()
        listOf("key-1", "key-0", "key-0", "key-2").forEach { compose.onNodeWithTag(it).performClick() }
        compose.onNodeWithTag("dial").performClick()
        until { model.accountChoicePending }
        compose.onNodeWithText(model.text["choose_caller_account"]).assertIsDisplayed()
        assertFalse(ui { model.call.inCall })
    }

    @Test
    fun opensTheReportDraftWithTheDescription() {
        val opened = AtomicReference<URI>()
        // The DesktopSupport here only records the URI it is asked to open.
        val model = testModel(home.newFolder("a").toPath(), DesktopSupport { opened.set(it) }).also(models::add)
        until { !model.busy }
        compose.setContent { DesktopUi(model) }
        compose.onNodeWithTag("nav-settings").performClick()
        // The entry is below the test window's fold; its click action is the row's own.
        compose.onNodeWithTag("settings-report").performSemanticsAction(SemanticsActions.OnClick)
        // The open button stays disabled until a description is typed.
        compose.onNodeWithTag("report-open").assertIsNotEnabled()
        compose.onNodeWithTag("report-description").performTextInput("No ringing tone")
        compose.onNodeWithTag("report-open").performClick()
        until { opened.get() != null }
        // The typed description must appear in the opened URI's scheme-specific part.
        assertTrue(opened.get().schemeSpecificPart.contains("No ringing tone"))
    }

    @Test
    fun checksTheExtensionAndAddsAColleague() {
        // The page scrolls with an animation, which a stopped clock never ends; no call screen
        // ticks here once the check's own call is over.
        compose.mainClock.autoAdvance = true
        val model = model("a")
        until { !model.busy }
        ui { model.saveManual(ProductServiceProfile.forServer(SERVER), "1001", "secret1", SERVER, "5060", "", {}) }
        registered(model)
        compose.setContent { DesktopUi(model) }
        val account = model.accounts.single().id
        // A local function, so each check reads the account's current settings.
        fun settings() = model.accounts.single().settings.internalNumbers
        compose.onNodeWithTag("nav-accounts").performClick()
        compose.onNodeWithTag("account-details-$account").performClick()
        compose.onNodeWithTag("account-extension").performScrollTo().performTextInput("101")
        // Typing the extension and switching internal numbers on must both be saved before the
        // check runs.
        compose.onNodeWithTag("account-internal").performScrollTo().performClick()
        until { settings().enabled && settings().extension == "101" }
        compose.onNodeWithTag("account-extension-check").performScrollTo().performClick()
        until { settings().extensionConfirmed }
        compose.onNodeWithTag("account-extension-confirmed").performScrollTo().assertIsDisplayed()
        compose.onNodeWithTag("account-colleague-name").performScrollTo().performTextInput("Ola")
        compose.onNodeWithTag("account-colleague-number").performScrollTo().performTextInput("102")
        compose.onNodeWithTag("account-colleague-add").performScrollTo().performClick()
        // The directory must hold exactly the one new colleague.
        until { settings().directory == listOf(InternalDirectoryEntry("Ola", "102")) }
    }

    private companion object {
        // The operator's server: a first account elsewhere is refused by the account rules.
        const val SERVER = "sip.provider.example"
        /**
         * In milliseconds, for the deadline in until.
         */
        const val TIMEOUT = 15_000L
    }
}
