/*
 * Defines the call-control contract for the desktop, closable as a resource. Implementations must
 * supply register, unregister, single-target dial, answer, hangup, mute, DTMF and close. The
 * account-aware register and dial fall back to these single-account forms, and every other method
 * defaults to doing nothing.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.SecondCallPolicy

interface DesktopCalls : AutoCloseable {
    fun register(login: ByteArray, password: ByteArray, server: String, port: Int, transport: Int = 1)
    /**
     * The default ignores accountId, nativeSlot and receivesCalls and registers with the
     * credentials, server, port and transport alone.
     */
    fun registerAccount(
        accountId: String,
        nativeSlot: Int,
        login: ByteArray,
        password: ByteArray,
        server: String,
        port: Int,
        transport: Int = 1,
        receivesCalls: Boolean = true
    ) = register(login, password, server, port, transport)
    fun updateAccountSettings(accountId: String, settings: ProductAccountSettings) = Unit
    fun setIncomingPolicy(
        accountId: String,
        doNotDisturb: Boolean,
        blocking: ProductCallBlocking,
        secondPolicy: SecondCallPolicy
    ) = Unit
    fun removeAccount(accountId: String) = Unit
    fun unregister()
    fun dial(target: String)
    /**
     * The default drops accountId and dials through the single-target form.
     */
    fun dial(accountId: String, target: String) = dial(target)
    fun answer()
    fun hangup()
    fun setMuted(muted: Boolean)
    fun dtmf(symbol: Char)
    fun setHeld(held: Boolean) = Unit
    fun setAudioDevices(input: String, output: String) = Unit
    fun answerWaiting() = Unit
    fun rejectWaiting() = Unit
    fun consultStart(target: String) = Unit
    fun consultAction(action: Int) = Unit
    fun transferBlind(target: String) = Unit
    fun checkNumber(accountId: String, number: String, kind: DesktopNumberCheckKind) = Unit
    /**
     * create turns a source supplied by the implementation into a session; the default does
     * nothing, so onStopped never runs.
     */
    fun startRecording(
        create: (DesktopRecordingSource) -> DesktopRecordingSession,
        onStopped: () -> Unit = {}
    ) = Unit
    fun stopRecording() = Unit
}
