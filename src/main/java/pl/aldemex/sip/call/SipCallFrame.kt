/*
 * Decodes a fixed 104-byte little-endian binary frame into an immutable record of a call response
 * or event, and rejects any frame whose header, enumerated fields, flags or reserved word fall
 * outside the accepted ranges. Callers build frames through decode, then read derived views such
 * as hasCall, isMuted and dialRequestId. isHealthyFor checks that a frame belongs to an expected
 * generation and reports no lost events.
 */
package pl.aldemex.sip.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class SipCallFrame(
    val kind: Int,
    val requestId: Long,
    val operation: Int,
    val result: Int,
    val generation: Long,
    val callId: Long,
    val sequence: Long,
    val callRevision: Long,
    val droppedEvents: Long,
    val state: Int,
    val direction: Int,
    val flags: Int,
    val pendingEvents: Int,
    val endReason: Int,
    val storedResult: Int,
    val cause: Int,
    val oldState: Int,
    val eventType: Int
) {
    val hasCall: Boolean get() = flags and FLAG_PRESENT != 0
    val isMuted: Boolean get() = flags and FLAG_MUTED != 0
    val hasEventLoss: Boolean get() = flags and FLAG_EVENT_LOSS != 0
    /**
     * Holds the request id only for responses to either dial operation. Events and all other
     * responses yield 0L, and 0L also results when a dial response itself carries requestId 0.
     */
    val dialRequestId: Long get() =
        if (kind == KIND_RESPONSE && isDialOperation(operation)) requestId else 0L

    /**
     * All three conditions must hold. A frame from another generation is unhealthy, and so is one
     * with a positive dropped count or with FLAG_EVENT_LOSS set.
     */
    fun isHealthyFor(expectedGeneration: Long): Boolean =
        generation == expectedGeneration && droppedEvents == 0L && !hasEventLoss

    companion object {
        const val KIND_RESPONSE = 1
        const val KIND_EVENT = 2
        const val OPERATION_STATUS = 7
        const val OPERATION_DIAL = 8
        const val OPERATION_ACCEPT = 9
        const val OPERATION_REJECT = 10
        const val OPERATION_HANGUP = 11
        const val OPERATION_SET_MUTED = 12
        const val OPERATION_SEND_DTMF = 13
        const val OPERATION_CALLER_ID = 14
        const val OPERATION_FORGET_CALLER_ID = 15
        const val OPERATION_ACCOUNT_SLOT_SET = 17
        const val OPERATION_DIAL_ACCOUNT = 20
        const val OPERATION_PRIMARY_REGISTER = 21

        const val STATE_IDLE = 0
        const val STATE_INCOMING = 1
        const val STATE_OUTGOING = 2
        const val STATE_RINGING = 3
        const val STATE_EARLY_MEDIA = 4
        const val STATE_ACCEPTING = 5
        const val STATE_ACTIVE = 6
        const val STATE_ENDING = 7
        const val STATE_ENDED = 8
        const val STATE_FAILED = 9

        const val DIRECTION_NONE = 0
        const val DIRECTION_INCOMING = 1
        const val DIRECTION_OUTGOING = 2

        const val FLAG_PRESENT = 1 shl 0
        const val FLAG_EVENT_LOSS = 1 shl 1
        const val FLAG_CALLER_ID_AVAILABLE = 1 shl 2
        const val FLAG_CALLER_ID_RESTRICTED = 1 shl 3
        const val FLAG_CALLER_ID_UNVERIFIED = 1 shl 4
        const val FLAG_MUTED = 1 shl 5
        const val FLAG_ACCEPT_REQUESTED = 1 shl 6
        const val FLAG_LOCAL_END_REQUESTED = 1 shl 7
        const val FLAG_CITY_ROUTE = 1 shl 8

        private const val FRAME_SIZE = 104
        private const val FRAME_MAGIC = 0x31434654
        private const val FRAME_VERSION = 1
        private const val MAX_END_REASON = 17
        private const val MAX_CAUSE = 13
        /**
         * Covers bits 0 through 8, giving the mask 0x1FF (511). decode rejects any frame that sets
         * a bit outside this mask.
         */
        private const val KNOWN_FLAGS =
            FLAG_PRESENT or FLAG_EVENT_LOSS or FLAG_CALLER_ID_AVAILABLE or
                FLAG_CALLER_ID_RESTRICTED or FLAG_CALLER_ID_UNVERIFIED or
                FLAG_MUTED or FLAG_ACCEPT_REQUESTED or FLAG_LOCAL_END_REQUESTED or
                FLAG_CITY_ROUTE

        /**
         * Both the plain dial and the per-account dial count as dial operations for dialRequestId.
         */
        fun isDialOperation(operation: Int): Boolean =
            operation == OPERATION_DIAL || operation == OPERATION_DIAL_ACCOUNT

        // Parses a fixed-size little-endian frame; returns null if any field is out of range.
        fun decode(bytes: ByteArray): SipCallFrame? {
            // The layout has no length prefix, so the size must match exactly: 4+2+2 header bytes,
            // 8+4+4, five longs (40 bytes) and ten ints (40 bytes) total 104.
            if (bytes.size != FRAME_SIZE) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.int != FRAME_MAGIC) return null
            // Version and kind are 16-bit fields. Masking with 0xffff reads them as unsigned, so
            // 0xFFFF becomes 65535 instead of -1.
            if ((buffer.short.toInt() and 0xffff) != FRAME_VERSION) return null
            val frameKind = buffer.short.toInt() and 0xffff
            val requestId = buffer.long
            val operation = buffer.int
            val result = buffer.int
            val generation = buffer.long
            val callId = buffer.long
            val sequence = buffer.long
            val callRevision = buffer.long
            val droppedEvents = buffer.long
            val state = buffer.int
            val direction = buffer.int
            val flags = buffer.int
            val pendingEvents = buffer.int
            val endReason = buffer.int
            val storedResult = buffer.int
            val cause = buffer.int
            val oldState = buffer.int
            val eventType = buffer.int
            val reserved = buffer.int
            // Range checks begin only after every field has been read. result and storedResult are
            // never range-checked and are accepted with any value.
            if (frameKind !in KIND_RESPONSE..KIND_EVENT || requestId < 0L) return null
            // Operations 16, 18 and 19 lie outside both ranges and are rejected.
            if (operation !in OPERATION_STATUS..OPERATION_FORGET_CALLER_ID &&
                operation !in OPERATION_ACCOUNT_SLOT_SET..OPERATION_PRIMARY_REGISTER
            ) return null
            if (generation < 0L || callId < 0L || sequence < 0L || callRevision < 0L ||
                droppedEvents < 0L
            ) return null
            if (state !in STATE_IDLE..STATE_FAILED) return null
            if (direction !in DIRECTION_NONE..DIRECTION_OUTGOING) return null
            // For example, flags 0x200 (bit 9) fail here because 0x200 and the inverse of 0x1FF is
            // nonzero.
            if (flags and KNOWN_FLAGS.inv() != 0 || pendingEvents < 0) return null
            // Both bounds are inclusive, so endReason may be 0 to 17 and cause may be 0 to 13.
            if (endReason !in 0..MAX_END_REASON || cause !in 0..MAX_CAUSE) return null
            // eventType accepts only 0 or 1.
            if (oldState !in STATE_IDLE..STATE_FAILED || eventType !in 0..1) return null
            if (reserved != 0) return null
            // A frame that claims a present call must carry a nonzero generation and callId. When
            // the flag is clear, both may be zero.
            if (flags and FLAG_PRESENT != 0 && (generation == 0L || callId == 0L)) return null
            return SipCallFrame(
                frameKind,
                requestId,
                operation,
                result,
                generation,
                callId,
                sequence,
                callRevision,
                droppedEvents,
                state,
                direction,
                flags,
                pendingEvents,
                endReason,
                storedResult,
                cause,
                oldState,
                eventType
            )
        }
    }
}
