/*
 * Checks frames against the bound session and sends loss, receipt, failure and snapshot results
 * into the projection. Call bind before consume, because consume returns null while no session is
 * bound. An accepted single-leg snapshot becomes a SipCallFrame and is cached, so a later kind-8
 * frame can answer from it.
 */
package pl.aldemex.sip.transfer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import pl.aldemex.sip.call.SipCallFrame

/**
 * Decodes native transfer frames for the bound session and feeds them into the
 * projection; single-leg snapshots are also mapped to a [SipCallFrame].
 */
class NativeTransferConsumer(private val port: TransferCorePort) {
    val projection = TransferProjection()
    private var session: TransferSession? = null
    private var lastSingle: SipCallFrame? = null

    fun bind(value: TransferSession) {
        // Drops the cached frame when the core generation changes, so a kind-8 reply never reuses
        // data from an earlier core.
        if (session?.coreGeneration != value.coreGeneration) lastSingle = null
        session = value
        projection.bind(value, port)
    }

    fun disconnected() {
        session?.let(projection::disconnected)
    }

    /**
     * Status, reject, hangup and forget-caller-id are always allowed, while other operations need
     * CURRENT sync.
     */
    fun canControl(operation: Int): Boolean = when {
        operation in setOf(
            SipCallFrame.OPERATION_STATUS,
            SipCallFrame.OPERATION_REJECT,
            SipCallFrame.OPERATION_HANGUP,
            SipCallFrame.OPERATION_FORGET_CALLER_ID,
        ) -> true
        else -> projection.state.value.sync == TransferSync.CURRENT
    }

    fun consume(bytes: ByteArray): SipCallFrame? {
        val expected = session ?: return null
        val envelope = TransferFrameCodec.peekSession(bytes)
        // A null peek falls through to a full decode.
        if (envelope != null && envelope != expected) return null
        val frame = TransferFrameCodec.decode(bytes)
        if (frame == null) {
            // For an undecodable buffer, it counts as a response only if it is 4096 bytes with
            // little-endian int 1 at offset 16.
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val response = bytes.size == 4096 && b.getInt(16) == 1
            projection.decodingFailed(expected, response)
            return null
        }
        if (frame.session != expected) return null
        when (frame.kind) {
            4 -> {
                projection.lost(expected, frame.watermark)
                return null
            }
            5 -> {
                frame.receipt?.let(projection::receipt)
                return null
            }
            8 -> {
                if (frame.operation == SipCallFrame.OPERATION_STATUS) projection.decodingFailed(expected, true)
                // Echoes the cached frame as a response carrying this frame's request id,
                // operation and result, or returns null if nothing is cached.
                return lastSingle?.copy(SipCallFrame.KIND_RESPONSE, frame.requestId, frame.operation, frame.result)
            }
            else -> {}
        }
        val snapshot = frame.snapshot
        if (snapshot == null) {
            projection.decodingFailed(expected, frame.response)
            return null
        }
        projection.snapshot(snapshot, frame.response)
        // Emits only if the projection kept this exact snapshot as current, with at most one leg
        // and no transfer.
        if (projection.state.value.sync != TransferSync.CURRENT ||
            projection.state.value.snapshot != snapshot ||
            snapshot.legs.size > 1 ||
            snapshot.transfer != null
        ) return null
        // With zero legs, the id and revision become 0 and the direction becomes DIRECTION_NONE.
        val leg = snapshot.legs.singleOrNull()
        // If there is not exactly one facts entry, generation falls back to runtimeGeneration and
        // the other facts become 0.
        val facts = frame.facts.singleOrNull()
        return SipCallFrame(
            if (frame.response) SipCallFrame.KIND_RESPONSE else SipCallFrame.KIND_EVENT,
            frame.requestId,
            frame.operation,
            frame.result,
            facts?.generation ?: frame.runtimeGeneration,
            leg?.id ?: 0L,
            snapshot.eventSequence,
            leg?.revision ?: 0L,
            0L,
            facts?.state ?: 0,
            when (leg?.direction) {
                LegDirection.INCOMING -> SipCallFrame.DIRECTION_INCOMING
                LegDirection.OUTGOING -> SipCallFrame.DIRECTION_OUTGOING
                null -> SipCallFrame.DIRECTION_NONE
            },
            facts?.flags ?: 0,
            0,
            facts?.endReason ?: 0,
            facts?.result ?: 0,
            0,
            0,
            0,
        ).also { lastSingle = it }
    }
}
