/*
 * Turns a raw little-endian byte array into one of four typed frames, or null when the length,
 * leading tag or version does not match. Caller-ID frames are recognised first and handed to
 * SipCallerIdFrame. Every other frame must carry version 1 at offset 4, and is then chosen by its
 * exact length plus its tag.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import pl.aldemex.sip.call.SipCallerIdFrame

internal sealed interface DesktopFrame {
    data class Runtime(
        val request: Long,
        val generation: Long,
        val result: Int,
        val state: Int,
        val cause: Int,
        val response: Boolean,
        val event: Boolean,
    ) : DesktopFrame

    data class Account(
        val request: Long,
        val generation: Long,
        val result: Int,
        val slot: Int,
        val state: Int,
        val code: Int,
        val response: Boolean,
    ) : DesktopFrame

    data class Call(
        val generation: Long,
        val result: Int,
        val state: Int,
        val id: Long,
        val direction: Int,
        val flags: Int,
    ) : DesktopFrame

    data class Caller(
        val generation: Long,
        val result: Int,
        val id: Long,
        val value: String,
    ) : DesktopFrame

    companion object {
        fun decode(bytes: ByteArray): DesktopFrame? {
            // The guard keeps the four-byte tag read and the version read at offsets 0 to 5 within
            // bounds.
            if (bytes.size < 8) return null
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // This check runs before the version test, so caller frames of 128 or 576 bytes need
            // not hold version 1 at offset 4.
            if (bytes.size in setOf(128, 576) && b.getInt(0) == 0x31494654) {
                // If SipCallerIdFrame rejects the bytes, decode returns null instead of trying the
                // other frame kinds.
                val identity = SipCallerIdFrame.decode(bytes) ?: return null
                return Caller(
                    generation = identity.generation,
                    result = identity.result,
                    id = identity.callId,
                    value = if (identity.restricted) "" else identity.user.orEmpty(),
                )
            }
            val version = b.getShort(4)
            if (version != 1.toShort()) return null
            if (bytes.size == 72 && b.getInt(0) == 0x31524654) {
                val response = b.getInt(16)
                // Frames of other kinds with this header are decoded as runtime frames below.
                if (response in 17..19) {
                    val slot = b.getLong(40)
                    // An out-of-range slot or state rejects the frame outright, with no fallback
                    // to Runtime. Checking the slot range first also keeps the later toInt
                    // lossless.
                    if (slot !in 1L..10L) return null
                    val state = b.getInt(56)
                    if (state !in 0..5) return null
                    return Account(
                        request = b.getLong(8),
                        generation = b.getLong(24),
                        result = b.getInt(20),
                        slot = slot.toInt(),
                        state = state,
                        code = b.getInt(68),
                        response = b.getShort(6) == 1.toShort(),
                    )
                }
            }
            return when {
                // ushr keeps only the upper 16 bits without sign extension, so 0x01F40000 gives a
                // cause of 500. The flag short at offset 6 sets response for 1 and event for 2,
                // and leaves both false for any other value.
                bytes.size == 72 && b.getInt(0) == 0x31524654 -> Runtime(
                    request = b.getLong(8), generation = b.getLong(24), result = b.getInt(20),
                    state = b.getInt(56), cause = b.getInt(68).ushr(16),
                    response = b.getShort(6) == 1.toShort(), event = b.getShort(6) == 2.toShort(),
                )
                bytes.size == 104 && b.getInt(0) == 0x31434654 -> Call(
                    generation = b.getLong(24), result = b.getInt(20), state = b.getInt(64),
                    id = b.getLong(32), direction = b.getInt(68), flags = b.getInt(72),
                )
                else -> null
            }
        }
    }
}
