/*
 * Builds little-endian byte frames field by field and checks that each decoder accepts the default
 * layout but returns null when one field is pushed out of range. Each builder writes a frame that
 * decodes, and its named parameters override a single field, so every null assertion isolates that
 * one field. The second test also changes a byte of a built frame, places a caller-id frame inside
 * a larger waiting-call buffer, and passes an all-zero buffer to the attended decoder.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import pl.aldemex.sip.call.IncomingIdentitySnapshot
import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.call.SipCallerIdFrame

/** The native frame parsers take well-formed frames and drop malformed ones whole. */
class NativeFrameParsersTest {
    /**
     * Allocates exactly size zeroed bytes, so any offset that fill does not write stays zero; the
     * absolute puts use little-endian order and the backing array is returned.
     */
    private fun frame(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * A 72-byte frame whose defaults decode to slot 3; the test shows that slot 11 and version 2
     * each make decode return null.
     */
    private fun account(slot: Long = 3, version: Short = 1) = frame(72) {
        putInt(0, 0x31524654); putShort(4, version); putShort(6, 2); putInt(16, 19)
        putLong(24, 1); putLong(40, slot); putInt(56, 3); putInt(68, 200)
    }

    /**
     * A 104-byte frame whose tested fields are the operation at 16, the call id at 32 and the int
     * at 100; operation 16, call id 0 or a nonzero value at 100 each make decode return null.
     */
    private fun call(operation: Int = 7, callId: Long = 5, reserved: Int = 0) = frame(104) {
        putInt(0, 0x31434654); putShort(4, 1); putShort(6, 2); putInt(16, operation)
        putLong(24, 1); putLong(32, callId); putInt(64, 6); putInt(68, 1); putInt(72, 1); putInt(100, reserved)
    }

    private fun callerId(flags: Int = 3, value: String = "1001", schema: Int = 1, userLength: Int = 4) = frame(576) {
        putInt(0, 0x31494654); putShort(4, 2); putShort(6, 1); putLong(8, 9); putInt(16, 14)
        putLong(24, 1); putLong(32, 5); putInt(40, 1); putInt(44, flags); putInt(48, value.length)
        // Absolute puts leave the position at zero, so it is moved before each relative put; the
        // value bytes start at 56 and their length is written at 48.
        position(56); put(value.toByteArray())
        putInt(128, schema); putInt(176, userLength); position(184); put("1001".toByteArray())
    }

    /**
     * The 4-byte target written at 64 matches the length 4 at offset 56, and the defaults decode
     * to target "1003".
     */
    private fun blind(magic: Int = 827479106, direction: Int = 2, flags: Int = 0) = frame(256) {
        putInt(0, magic); putShort(4, 1); putShort(6, 256); putInt(8, direction); putInt(12, 3)
        putInt(16, 200); putInt(20, flags); putLong(24, 1); putLong(32, 1); putLong(40, 5); putLong(48, 7)
        putInt(56, 4); position(64); put("1003".toByteArray())
    }

    @Test
    fun `runtime, call and caller-id frames`() {
        assertEquals(3, (DesktopFrame.decode(account()) as DesktopFrame.Account).slot)
        assertNull(DesktopFrame.decode(account(slot = 11)))
        assertNull(DesktopFrame.decode(account(version = 2)))
        assertNotNull(SipCallFrame.decode(call()))
        assertNull(SipCallFrame.decode(call(operation = 16)))
        assertNull(SipCallFrame.decode(call(callId = 0)))
        assertNull(SipCallFrame.decode(call(reserved = 1)))
        assertEquals("1001", SipCallerIdFrame.decode(callerId())?.user)
        assertNull(SipCallerIdFrame.decode(callerId(flags = 1)))
        assertNull(SipCallerIdFrame.decode(callerId(value = "10a1")))
        assertNull(SipCallerIdFrame.decode(callerId(schema = 2)))
        assertNull(SipCallerIdFrame.decode(callerId(userLength = 41)))
    }

    @Test
    fun `identity and snapshots`() {
        val identity = callerId()
        assertEquals("1001", IncomingIdentitySnapshot.decode(identity)?.candidates?.get(0)?.user)
        // Byte 188 sits just past the four user bytes at 184 to 187, and setting it there is
        // enough for the identity snapshot to be refused.
        identity[188] = 0xC3.toByte()
        assertNull(IncomingIdentitySnapshot.decode(identity))
        assertEquals("1003", DesktopNativeSnapshots.blind(blind())?.target)
        assertNull(DesktopNativeSnapshots.blind(blind(magic = 1)))
        assertNull(DesktopNativeSnapshots.blind(blind(direction = 1, flags = 8)))
        // The caller-id frame is copied to offset 192 of a 768-byte buffer, and the header at 0 to
        // 23 is written afterwards.
        val waiting = ByteArray(768).also { callerId().copyInto(it, 192) }
        ByteBuffer.wrap(waiting).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 1).putLong(8, 2).putInt(16, 1).putInt(20, 1)
        assertEquals("1001", DesktopNativeSnapshots.waitingSnapshot(waiting, mapOf(1 to "a"))?.call?.number)
        // The same buffer decodes with map key 1 and gives null with only key 2, so a 1 in the
        // header must be found among the map's keys.
        assertNull(DesktopNativeSnapshots.waitingSnapshot(waiting, mapOf(2 to "a")))
        assertNull(DesktopNativeSnapshots.attended(ByteArray(256)))
    }
}
