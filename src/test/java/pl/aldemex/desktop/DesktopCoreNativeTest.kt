/*
 * Runs two or three DesktopCore instances against each other through registration, calls,
 * rejection, mute, hold and DTMF, a waiting second call, and blind and attended transfer. Each
 * Phone owns one core. The core's state listener turns its account frames into a two-step
 * registered flag, and its summary listener collects the calls that ended. phone creates and
 * registers a core, registered also waits for that flag, and until polls every assertion for up to
 * eight seconds. After each test every core is closed and awaited, so no core outlives its test.
 */
package pl.aldemex.desktop

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.SecondCallPolicy
import pl.aldemex.sip.transfer.TransferPhase

/** DesktopCore driving the native stand-in (target/native), with users from native-users.txt. */
class DesktopCoreNativeTest {
    /**
     * The flags and the list are filled by the core's callbacks and read by the polling test
     * thread, so they use volatile fields and a copy-on-write list to keep those writes visible.
     */
    private class Phone(val login: String) {
        val ended = CopyOnWriteArrayList<DesktopCore.CallSummary>()
        @Volatile var registering = false
        @Volatile var registered = false
        val core = DesktopCore({
            // The runtime start briefly reports the first account as registered; the slot's own
            // registration follows it.
            val account = it.accounts[login]?.state
            // registered only becomes true after runtime 2 has come with account state 2. If the
            // frames show 2 and then 3, the flag is set. A 3 that arrives before any such 2 is
            // ignored.
            if (it.runtime == 2 && account == 2) registering = true
            if (registering && account == 3) registered = true
        }, { ended += it })
        /**
         * A getter rather than a stored value, so each poll in until reads the core's latest
         * state.
         */
        val state get() = core.state
    }

    /**
     * Every phone created here is closed by close() after the test.
     */
    private val phones = mutableListOf<Phone>()

    /**
     * The default password is "secret" plus the login's last character, so "1001" registers with
     * "secret1". The first test shows that a different password is refused. 5060 is the usual SIP
     * port.
     */
    private fun phone(login: String, password: String = "secret" + login.last(), host: String = "pbx.local"): Phone =
        Phone(login).also {
            phones += it
            it.core.registerAccount(login, 1, login.toByteArray(), password.toByteArray(), host, 5060)
        }

    /**
     * Creating a phone only starts registration; this also waits for the two-step flag.
     */
    private fun registered(login: String) = phone(login).also { p -> until { p.registered } }

    /**
     * The check runs before the deadline test, so a condition that turns true at the last moment
     * still passes. Past 8000 ms, check throws IllegalStateException.
     */
    private fun until(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!check()) {
            check(System.currentTimeMillis() < deadline) { "condition not reached" }
            Thread.sleep(20)
        }
    }

    /**
     * Brings both sides to callState 6: dial, wait until the callee shows state 1, answer, then
     * wait for both sides.
     */
    private fun connect(caller: Phone, callee: Phone) {
        caller.core.dial(caller.login, callee.login)
        until { callee.state.callState == 1 }
        callee.core.answer()
        until { caller.state.callState == 6 && callee.state.callState == 6 }
    }

    /**
     * awaitClosed follows close on each core.
     */
    @AfterEach
    fun close() = phones.forEach { it.core.close(); it.core.awaitClosed() }

    @Test
    fun `registration passes with the user table password and fails with 403 otherwise`() {
        val good = registered("1001")
        assertTrue(good.state.registered)
        val bad = phone("1002", password = "wrong")
        until { bad.state.accounts["1002"]?.state == 4 }
        // 403 is the SIP reply for a refused registration. It is asserted together with the
        // generic registration error key.
        assertEquals(403, bad.state.registrationFailureCode)
        assertEquals("desktop_error_registration", bad.state.error)
    }

    @Test
    fun `a call between two accounts is answered and hung up on both sides`() {
        val a = registered("1001")
        val b = registered("1002")
        a.core.dial("1001", "1002")
        until { b.state.callState == 1 && a.state.callState == 3 }
        assertTrue(b.state.incoming)
        assertEquals("1001", b.state.callerNumber)
        b.core.answer()
        until { a.state.callState == 6 && b.state.callState == 6 }
        a.core.hangup()
        // Each side records exactly one summary. Both are answered, and only the callee's is
        // incoming.
        until { a.ended.size == 1 && b.ended.size == 1 }
        assertTrue(a.ended[0].answered && !a.ended[0].incoming)
        assertTrue(b.ended[0].answered && b.ended[0].incoming)
    }

    @Test
    fun `reject, unknown number and a call to oneself`() {
        val a = registered("1001")
        val b = registered("1002")
        a.core.dial("1001", "1002")
        until { b.state.callState == 1 }
        // Hanging up while the phone rings refuses the call. The caller gets 603 and the callee's
        // summary is not answered.
        b.core.hangup()
        until { a.state.callState == 8 && b.ended.size == 1 }
        assertEquals(603, a.state.callResult)
        assertFalse(b.ended[0].answered)
        a.core.dial("1001", "5550")
        // An unknown number ends in callState 9 with 404, unlike the refusal above, which ends in
        // 8.
        until { a.state.callState == 9 }
        assertEquals(404, a.state.callResult)
        // Dialing one's own login makes the same core both caller and callee. The caller gets 486,
        // and an incoming summary from 1001 with reason BUSY is recorded too.
        a.core.dial("1001", "1001")
        until { a.state.callState == 8 && a.state.callResult == 486 }
        until { a.ended.any { it.incoming && it.reason == "BUSY" && it.number == "1001" } }
    }

    @Test
    fun `mute, hold and DTMF act on the connected call`() {
        val a = registered("1001")
        val b = registered("1002")
        connect(a, b)
        a.core.setMuted(true)
        until { a.state.muted }
        a.core.setHeld(true)
        until { a.state.holdState == 1 }
        a.core.setHeld(false)
        until { a.state.holdState == 0 }
        // DTMF leaves no state to wait on. The test only checks that no error was set afterwards.
        a.core.dtmf('5')
        a.core.setMuted(false)
        until { !a.state.muted }
        assertEquals(null, a.state.error)
    }

    @Test
    fun `a second call waits on a NOTIFY account and is answered in place of the first`() {
        val a = registered("1001")
        val b = registered("1002")
        val c = registered("1003")
        // The NOTIFY policy is set on b before the first call, so that it applies when c dials.
        b.core.setIncomingPolicy("1002", false, ProductCallBlocking(), SecondCallPolicy.NOTIFY)
        connect(a, b)
        c.core.dial("1003", "1002")
        until { b.state.waitingCall?.number == "1003" }
        // After answerWaiting, b is connected to 1003 and a's call with b ends in state 8.
        b.core.answerWaiting()
        until { b.state.callState == 6 && b.state.callerNumber == "1003" && c.state.callState == 6 }
        until { a.state.callState == 8 }
    }

    @Test
    fun `blind transfer hands the other party over to the target`() {
        val a = registered("1001")
        val b = registered("1002")
        val c = registered("1003")
        connect(a, b)
        b.core.transferBlind("1003")
        until { c.state.callState == 1 }
        assertEquals("1001", c.state.callerNumber)
        c.core.answer()
        // b's blind transfer reaches phase 3 and b leaves the call. a ends up connected to 1003,
        // with transferredBy set.
        until { b.state.blindTransfer?.phase == 3 && b.state.callState == 8 }
        until { a.state.callerNumber == "1003" && a.state.transferredBy != null }
        assertEquals(6, a.state.callState)
    }

    @Test
    fun `attended transfer consults the target first and then joins the parties`() {
        val a = registered("1001")
        val b = registered("1002")
        val c = registered("1003")
        connect(a, b)
        b.core.consultStart("1003")
        until { c.state.callState == 1 }
        c.core.answer()
        // COMPLETE is sent only once canComplete is true, after c has answered the consultation.
        until { b.state.attendedTransfer?.canComplete == true }
        b.core.consultAction(DesktopAttendedTransfer.COMPLETE)
        until { b.state.attendedTransfer?.phase == TransferPhase.SUCCEEDED && !b.state.inCall }
        until { a.state.callerNumber == "1003" && c.state.callerNumber == "1001" && b.ended.size == 1 }
        // b's only summary carries reason TRANSFERRED, while a and c each show the other's number.
        assertEquals("TRANSFERRED", b.ended[0].reason)
    }
}
