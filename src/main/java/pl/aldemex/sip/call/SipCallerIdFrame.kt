/*
 * Turns a 128-byte or 576-byte little-endian binary caller-ID response into an immutable frame.
 * Any buffer whose header, field ranges, flag combination or zero padding does not match is
 * rejected with null. decode reads the header in order, then branches. A failure result yields an
 * empty frame. A success, or a busy or redirect notice, takes the ASCII value area as the user,
 * may decode an IncomingIdentitySnapshot from the same bytes, and lets IncomingIdentityPolicy
 * choose the shown label and number.
 */
package pl.aldemex.sip.call

import java.nio.ByteBuffer
import java.nio.ByteOrder
import pl.aldemex.sip.product.ProductText

/**
 * The constructor is private, so decode is the only way to build a frame.
 */
internal class SipCallerIdFrame private constructor(
    val requestId: Long,
    val result: Int,
    val generation: Long,
    val callId: Long,
    val presentation: SipCallerIdPresentation,
    val displayName: String?,
    val user: String?,
    val domain: String?,
    val restricted: Boolean,
    val unverified: Boolean,
    val identity: IncomingIdentitySnapshot? = null,
    val isBusyRejected: Boolean = false,
    val isCityRedirected: Boolean = false,
    val nativeAccountSlot: Int = 0
) {
    val isSuccessful: Boolean
        get() = result == RESULT_OK

    /**
     * Only status fields are printed; the caller name, number, ids and identity are left out.
     */
    override fun toString(): String =
        "SipCallerIdFrame(result=$result, presentation=$presentation, restricted=$restricted, unverified=$unverified)"

    companion object {
        private const val FRAME_SIZE = 128
        private const val FRAME_MAGIC = 0x31494654
        private const val FRAME_VERSION = 1
        private const val FRAME_KIND_RESPONSE = 1
        private const val OPERATION_CALLER_ID = 14
        private const val RESULT_OK = 0
        private const val MIN_KNOWN_RESULT = -14
        private const val MAX_KNOWN_RESULT = 2
        private const val PRESENTATION_UNKNOWN = 0
        private const val PRESENTATION_AVAILABLE = 1
        private const val PRESENTATION_WITHHELD = 2
        private const val FLAG_UNVERIFIED = 1 shl 0
        private const val FLAG_SYNTAX_VALID = 1 shl 1
        private const val KNOWN_FLAGS = FLAG_UNVERIFIED or FLAG_SYNTAX_VALID
        /**
         * The header that decode reads takes 4+2+2+8+4+4+8+8+4+4+4+4 = 56 bytes, so the value area
         * starts right after it.
         */
        private const val VALUE_OFFSET = 56
        /**
         * 56 + 64 = 120, so bytes 120 to 127 are never value bytes and must always be zero.
         */
        private const val VALUE_CAPACITY = 64
        /**
         * These are getters, so the text is looked up again on every decode.
         */
        private val UNKNOWN_DISPLAY_NAME: String
            get() = ProductText.get("pr_unknown_number")
        private val RESTRICTED_DISPLAY_NAME: String
            get() = ProductText.get("pr_private_number")

        fun decode(bytes: ByteArray): SipCallerIdFrame? {
            if (bytes.size != FRAME_SIZE && bytes.size != 576) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.int != FRAME_MAGIC) return null
            // A 128-byte frame accepts only version 1, and a 576-byte frame accepts versions 2 and
            // 3.
            val supportedVersions = if (bytes.size == 576) 2..3 else 1..1
            if (buffer.short.toInt() and 0xffff !in supportedVersions) return null
            val kind = buffer.short.toInt() and 0xffff
            val requestId = buffer.long
            val operation = buffer.int
            val result = buffer.int
            val generation = buffer.long
            val callId = buffer.long
            val presentationValue = buffer.int
            val flags = buffer.int
            val valueSize = buffer.int
            val reserved32 = buffer.int
            // Extended frames of kind 2 without a request carry a busy (486) or redirect (302) notification.
            val busyRejected = bytes.size == 576 &&
                    kind == 2 &&
                    requestId == 0L &&
                    result in listOf(486, 302)
            // The padding check runs from the end of the value to byte 128. For example, valueSize
            // 10 means bytes 66 to 127 must all be zero. Bytes past 128 are checked further down.
            if ((!busyRejected && (kind != FRAME_KIND_RESPONSE || requestId <= 0)) ||
                operation != OPERATION_CALLER_ID ||
                (!busyRejected && result !in MIN_KNOWN_RESULT..MAX_KNOWN_RESULT) ||
                generation < 0 || callId < 0 ||
                presentationValue !in 0..PRESENTATION_WITHHELD ||
                flags and KNOWN_FLAGS.inv() != 0 ||
                valueSize !in 0..VALUE_CAPACITY ||
                (if (busyRejected) reserved32 !in 0..10 else reserved32 != 0) ||
                !bytes.isZeroed(VALUE_OFFSET + valueSize, FRAME_SIZE)
            ) return null

            val presentation = when (presentationValue) {
                PRESENTATION_UNKNOWN -> SipCallerIdPresentation.UNKNOWN
                PRESENTATION_AVAILABLE -> SipCallerIdPresentation.AVAILABLE
                PRESENTATION_WITHHELD -> SipCallerIdPresentation.WITHHELD
                else -> return null
            }
            // A non-OK result must carry no call data, and in a 576-byte frame its whole extension
            // must be zero. For 128 bytes, isZeroed(128, 128) is an empty range and passes.
            if (result != RESULT_OK && !busyRejected) {
                if (generation != 0L || callId != 0L || presentation != SipCallerIdPresentation.UNKNOWN ||
                    flags != 0 || valueSize != 0 || !bytes.isZeroed(FRAME_SIZE, bytes.size)
                ) return null
                return SipCallerIdFrame(requestId, result, 0, 0, presentation, null, null, null, false, false)
            }
            // From here on, success and busy or redirect frames both need nonzero ids.
            if (generation == 0L || callId == 0L) return null
            // Each presentation needs an exact flag value: UNKNOWN needs 0, AVAILABLE needs both
            // flags (3), and WITHHELD needs only FLAG_UNVERIFIED (1).
            val user = when (presentation) {
                SipCallerIdPresentation.UNKNOWN -> if (flags != 0 || valueSize != 0) return null else null
                SipCallerIdPresentation.AVAILABLE -> {
                    if (flags != KNOWN_FLAGS || !isValidDialUser(bytes, valueSize)) return null
                    String(bytes, VALUE_OFFSET, valueSize, Charsets.US_ASCII)
                }
                SipCallerIdPresentation.WITHHELD -> if (flags != FLAG_UNVERIFIED || valueSize != 0) return null else null
            }
            // This runs for both frame sizes; the schema check below decides whether a result is
            // required.
            val identity = IncomingIdentitySnapshot.decode(bytes)
            if (bytes.size == 576) {
                // This absolute read leaves the buffer position unchanged. Schema 1 requires a
                // decoded identity, and schema 0 requires an all-zero extension.
                val extensionSchema = buffer.getInt(FRAME_SIZE)
                if (extensionSchema !in 0..1 ||
                    (extensionSchema == 1 && identity == null) ||
                    (extensionSchema == 0 && !bytes.isZeroed(FRAME_SIZE, bytes.size))
                ) return null
            }
            val selected = identity?.let {
                IncomingIdentityPolicy.select(identity = it, restricted = presentation == SipCallerIdPresentation.WITHHELD)
            }
            // A policy selection overrides both the raw presentation and the name fallbacks below.
            val displayPresentation = selected?.presentation ?: presentation
            val displayName = selected?.label ?: when (presentation) {
                SipCallerIdPresentation.UNKNOWN -> UNKNOWN_DISPLAY_NAME
                SipCallerIdPresentation.AVAILABLE -> user
                SipCallerIdPresentation.WITHHELD -> RESTRICTED_DISPLAY_NAME
            }
            return SipCallerIdFrame(
                requestId,
                result,
                generation,
                callId,
                displayPresentation,
                displayName,
                if (selected != null) selected.number else user,
                null,
                displayPresentation == SipCallerIdPresentation.WITHHELD,
                selected != null || flags and FLAG_UNVERIFIED != 0,
                identity,
                busyRejected && result == 486,
                busyRejected && result == 302,
                if (busyRejected) reserved32 else 0
            )
        }

        // Accepts digits, '*' and '#', plus a leading '+' when more characters follow.
        private fun isValidDialUser(bytes: ByteArray, size: Int): Boolean {
            if (size == 0) {
                return false
            }
            // For example, "+48123" and "*21#" pass, while "+" alone and "1+2" fail.
            for (index in 0 until size) {
                val value = bytes[VALUE_OFFSET + index].toInt() and 0xFF
                val isDigit = value in '0'.code..'9'.code
                val isSpecial = value == '*'.code || value == '#'.code
                val isLeadingPlus = value == '+'.code && index == 0 && size > 1
                if (!isDigit && !isSpecial && !isLeadingPlus) {
                    return false
                }
            }
            return true
        }

        /**
         * An empty or reversed range counts as zeroed.
         */
        private fun ByteArray.isZeroed(start: Int, endExclusive: Int): Boolean {
            for (index in start until endExclusive) {
                if (this[index] != 0.toByte()) return false
            }
            return true
        }
    }
}
