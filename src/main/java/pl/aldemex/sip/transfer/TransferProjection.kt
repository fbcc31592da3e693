/*
 * Projects one transfer session's core state into a read-only StateFlow of TransferView for the
 * UI. The caller first calls bind, which requests a snapshot. After that, snapshots, receipts and
 * connection events are applied only when they carry the current session, and most of them also
 * need a live port. A watermark and the last accepted snapshot decide whether an incoming frame is
 * accepted, rejected as invalid or dropped. Commands from invoke are tracked per offer until a
 * receipt locks them. The two top-level functions turn phases and offers into display text.
 */
package pl.aldemex.sip.transfer

import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.aldemex.sip.product.ProductText

/**
 * When platform is non-null, every bind must supply a platformPort, and the platform is paused,
 * resumed and told about pending effects in step with the sync state.
 */
class TransferProjection(private val platform: TransferPlatformBoundary? = null) {
    private val mutable = MutableStateFlow(TransferView())
    val state: StateFlow<TransferView> = mutable.asStateFlow()
    private var session: TransferSession? = null
    private var port: TransferCorePort? = null
    private var last: TransferSnapshot? = null
    /**
     * Lowest event sequence a snapshot may carry and still be accepted; lost, invalid and accepted
     * snapshots only ever raise it, and bind resets it to the retained snapshot's sequence.
     */
    private var watermark = 0L
    private var resyncInFlight = false
    /**
     * Counts rejected resync responses since the last accepted snapshot or bind.
     */
    private var failedResponses = 0
    private var nextRequest = 1L
    /**
     * Sessions are never removed, so an equal session can never be bound twice.
     */
    private val boundSessions = mutableSetOf<TransferSession>()
    /**
     * Keyed by offer id, so each offer has at most one outstanding command; the insertion order is
     * kept in deliveryMap.
     */
    private val pending = linkedMapOf<Long, Pending>()

    /**
     * Rebinding to the same core generation keeps pending commands and the last snapshot, but any
     * SENDING command becomes UNKNOWN because its fate on the old connection is unknown. A new
     * generation discards both, and the target draft too. The view always restarts as RESYNCING.
     */
    fun bind(newSession: TransferSession, newPort: TransferCorePort, platformPort: TransferPlatformPort? = null) {
        require(newSession.connectionId > 0L && newSession.coreGeneration.isNotBlank())
        platform?.let { require(platformPort != null) }
        require(boundSessions.add(newSession)) { "Port session must not be reused" }
        val sameCore = session?.coreGeneration == newSession.coreGeneration
        if (sameCore) pending.values.filter { it.delivery == TransferDelivery.SENDING }.forEach { it.delivery = TransferDelivery.UNKNOWN } else {
            pending.clear(); last = null
        }
        session = newSession; port = newPort
        watermark = last?.eventSequence ?: 0L; failedResponses = 0
        resyncInFlight = false; mutable.value = TransferView(TransferSync.RESYNCING, deliveries = deliveryMap(), targetDraft = if (sameCore) mutable.value.targetDraft else "")
        platform?.bind(newSession.connectionId, newSession.coreGeneration, platformPort!!)
        requestResync()
    }

    /**
     * Events from an older session are ignored, so a late disconnect cannot tear down a newer
     * binding.
     */
    fun disconnected(source: TransferSession) {
        if (source != session) return
        pending.values.filter { it.delivery == TransferDelivery.SENDING }.forEach { it.delivery = TransferDelivery.UNKNOWN }
        port = null; resyncInFlight = false; platform?.disconnect(source.connectionId)
        mutable.value = mutable.value.copy(sync = TransferSync.DISCONNECTED, deliveries = deliveryMap())
    }

    fun lost(source: TransferSession, lastLostSequence: Long) {
        if (source != session || port == null || mutable.value.sync == TransferSync.INCONSISTENT) return
        // Example: watermark 10, lastLostSequence 15, last snapshot at 12 gives 15, so any
        // snapshot before sequence 15 will no longer be accepted.
        watermark = maxOf(watermark, lastLostSequence, last?.eventSequence ?: 0L); requestResync()
    }

    /**
     * Every call marks the view RESYNCING and pauses the platform, but only one snapshot request
     * is outstanding at a time; a throwing request is handled as a disconnect.
     */
    private fun requestResync() {
        val s = session ?: return
        if (port == null || mutable.value.sync == TransferSync.INCONSISTENT) return
        platform?.pause(s.connectionId)
        mutable.value = mutable.value.copy(sync = TransferSync.RESYNCING)
        if (resyncInFlight) return
        resyncInFlight = true
        try { port?.requestSnapshot(s) } catch (_: Exception) { disconnected(s) }
    }

    fun decodingFailed(source: TransferSession, response: Boolean) {
        if (source != session || port == null || mutable.value.sync == TransferSync.INCONSISTENT) return
        invalid(last?.eventSequence ?: 0L, response)
    }

    // A second rejected resync response in a row leaves the projection INCONSISTENT and paused.
    private fun invalid(sequence: Long, response: Boolean) {
        // Only a rejected response to an outstanding request counts toward the limit; unsolicited
        // bad frames just trigger another request. Example: first bad response gives count 1 and a
        // new request, the second gives INCONSISTENT.
        watermark = maxOf(watermark, sequence, last?.eventSequence ?: 0L)
        if (response && resyncInFlight) {
            resyncInFlight = false; failedResponses += 1
            if (failedResponses >= 2) {
                mutable.value = mutable.value.copy(sync = TransferSync.INCONSISTENT)
                session?.let { platform?.pause(it.connectionId) }
                return
            }
        }
        requestResync()
    }

    fun snapshot(frame: TransferSnapshot, response: Boolean = false) {
        if (frame.session != session || port == null || mutable.value.sync == TransferSync.INCONSISTENT) return
        // Checks run in order: schema, regression against the last snapshot, structure, watermark,
        // duplicate, platform veto.
        if (frame.schemaVersion != 2) return invalid(frame.eventSequence, response)
        val previous = last
        // A pushed frame older than the last snapshot is dropped silently; only a solicited one
        // counts as a failed response.
        if (previous != null && frame.eventSequence < previous.eventSequence) {
            if (response) invalid(previous.eventSequence, true); return
        }
        // The graph revision may not go backwards, and a frame repeating the last sequence must
        // equal the stored snapshot in everything but the session.
        if (!frame.valid() || !frame.validEffects() || previous != null && (frame.graphRevision < previous.graphRevision || frame.eventSequence == previous.eventSequence && frame != previous.copy(session = frame.session))) return invalid(frame.eventSequence, response)
        if (frame.eventSequence < watermark) { if (response) invalid(watermark, true); return }
        // Re-delivery of the current snapshot while CURRENT changes nothing and does not restart
        // the platform.
        if (mutable.value.sync == TransferSync.CURRENT && previous == frame) return
        // The lists are copied, so later changes to the caller's lists cannot alter the published
        // snapshot.
        val frozen = frame.copy(legs = Collections.unmodifiableList(frame.legs.toList()), offers = Collections.unmodifiableList(frame.offers.toList()), pendingEffects = Collections.unmodifiableList(frame.pendingEffects.toList()))
        if (platform != null && !platform.acceptSnapshot(frame.session.connectionId, frame.session.coreGeneration, frozen.pendingEffects)) return invalid(frame.eventSequence, response)
        // Acceptance clears the outstanding request and the failure count, and moves the watermark
        // to this frame.
        last = frozen; watermark = frame.eventSequence; resyncInFlight = false; failedResponses = 0
        mutable.value = mutable.value.copy(sync = TransferSync.CURRENT, snapshot = frozen, deliveries = deliveryMap())
        platform?.startPending()
    }

    fun editTarget(value: String) { mutable.value = mutable.value.copy(targetDraft = value) }

    /**
     * Returns false for an unknown or disabled offer, no port, a first BEGIN_CONSULTATION with a
     * blank target, or exhausted request ids. An offer already pending resends its original
     * command and request id, bound to the current session.
     */
    fun invoke(offerId: Long): Boolean {
        val view = mutable.value
        val frame = view.snapshot ?: return false
        val offer = frame.offers.firstOrNull { it.id == offerId } ?: return false
        if (!view.enabled(offer) || port == null) return false
        val old = pending[offerId]
        if (old == null && offer.kind == TransferAction.BEGIN_CONSULTATION && view.targetDraft.isBlank()) {
            return false
        }
        val command = old?.command?.copy(session = frame.session)
            ?: run {
                // Ids stop at Long.MAX_VALUE instead of overflowing into negative values.
                if (nextRequest == Long.MAX_VALUE) return false
                val requestId = nextRequest
                nextRequest += 1L
                TransferCommand(
                    session = frame.session,
                    requestId = requestId,
                    expectedGraphRevision = frame.graphRevision,
                    offer = offer,
                    callRevision = frame.legs.firstOrNull { it.id == offer.callId }?.revision,
                    transferRevision = frame.transfer?.takeIf { it.id == offer.transferId }?.revision,
                    target = offer.kind.takeIf { it == TransferAction.BEGIN_CONSULTATION }?.let { view.targetDraft }
                )
            }
        pending[offerId] = Pending(command, TransferDelivery.SENDING); mutable.value = mutable.value.copy(deliveries = deliveryMap())
        // A throwing send is treated like an unknown delivery, which also requests a resync.
        try { port?.send(command) } catch (_: Exception) { deliveryUnknown(command.session, command.requestId) }
        return true
    }

    fun deliveryUnknown(source: TransferSession, requestId: Long) {
        if (source != session) return
        val entry = pending.values.firstOrNull { it.command.requestId == requestId } ?: return
        // Only SENDING moves to UNKNOWN; a LOCKED or already UNKNOWN entry stays as it is.
        if (entry.delivery != TransferDelivery.SENDING) return
        entry.delivery = TransferDelivery.UNKNOWN; mutable.value = mutable.value.copy(deliveries = deliveryMap()); requestResync()
    }

    fun receipt(value: TransferReceipt) {
        if (value.session != session || port == null) return
        val entry = pending[value.offerId] ?: return
        // A receipt for an earlier request on the same offer is ignored.
        if (entry.command.requestId != value.requestId) return
        // ACCEPTED or DUPLICATE without a positive accepted sequence is treated as corrupt data
        // and triggers a resync instead of locking.
        if (value.status in setOf(TransferReceiptStatus.ACCEPTED, TransferReceiptStatus.DUPLICATE) && (value.acceptedEventSequence ?: 0L) <= 0L) {
            return invalid(last?.eventSequence ?: 0L, response = false)
        }
        // Every matching receipt locks the offer, whatever its status.
        entry.delivery = TransferDelivery.LOCKED
        mutable.value = mutable.value.copy(lastReceipt = value.status, deliveries = deliveryMap())
        if (value.status in setOf(TransferReceiptStatus.STALE, TransferReceiptStatus.MODE_CONFLICT, TransferReceiptStatus.RESYNC_IN_PROGRESS)) requestResync()
    }

    /**
     * Rebuilt after each delivery change, because Pending.delivery is mutated in place and the
     * view holds a read-only copy.
     */
    private fun deliveryMap(): Map<Long, TransferDelivery> = Collections.unmodifiableMap(pending.mapValues { it.value.delivery })
    /**
     * Op ids must be unique and every numeric field positive, and each effect must belong to the
     * snapshot session's core generation.
     */
    private fun TransferSnapshot.validEffects(): Boolean =
        pendingEffects.map { it.opId }.distinct().size == pendingEffects.size && pendingEffects.all { effect ->
            if (
                !effect.hasValidPayload() ||
                effect.coreGeneration != session.coreGeneration ||
                effect.opId <= 0L ||
                effect.revision <= 0L ||
                effect.legId <= 0L ||
                effect.callRevision <= 0L ||
                effect.budgetMillis <= 0L
            ) return@all false
            val legExists = legs.any { it.id == effect.legId }
            // Leg release and callback completion may refer to a leg no longer in the snapshot;
            // other kinds may not.
            if (!legExists && effect.kind !in setOf(PlatformEffectKind.RELEASE_LEG_PLATFORM, PlatformEffectKind.COMPLETE_PLATFORM_CALLBACK)) {
                return@all false
            }
            // An audio handoff needs two distinct legs that are both present; every other kind
            // must name neither.
            if (effect.kind == PlatformEffectKind.AUDIO_HANDOFF) {
                val fromLegId = effect.fromLegId
                val toLegId = effect.toLegId
                fromLegId != null &&
                    toLegId != null &&
                    fromLegId != toLegId &&
                    legs.any { it.id == fromLegId } &&
                    legs.any { it.id == toLegId }
            } else {
                effect.fromLegId == null && effect.toLegId == null
            }
        }
    private data class Pending(val command: TransferCommand, var delivery: TransferDelivery)
}


/**
 * A null phase means no transfer is in progress, so the plain call label is shown.
 */
internal fun transferPhaseText(phase: TransferPhase?): String = when (phase) {
    null -> ProductText.get("pr_call")
    TransferPhase.HOLDING_A -> ProductText.get("pr_putting_the_call_on_hold_321")
    TransferPhase.ADMITTING_B -> ProductText.get("pr_preparing_consultation")
    TransferPhase.DIALING_B -> ProductText.get("pr_calling_the_recipient")
    TransferPhase.CONSULTING -> ProductText.get("pr_consulting_waiting_for_transfer_to_become")
    TransferPhase.READY -> ProductText.get("pr_caller_on_hold_ready_to_transfer")
    TransferPhase.HOLDING_B -> ProductText.get("pr_preparing_transfer")
    TransferPhase.COMMITTING -> ProductText.get("pr_transferring_call")
    TransferPhase.ENDING_B -> ProductText.get("pr_ending_consultation")
    TransferPhase.RETURNING_A -> ProductText.get("pr_returning_to_the_caller")
    TransferPhase.RESUME_FAILED -> ProductText.get("pr_could_not_resume_the_call")
    TransferPhase.CANCELLED -> ProductText.get("pr_consultation_ended")
    TransferPhase.CANCELLED_PRIMARY_ENDED ->
        ProductText.get("pr_the_original_caller_ended_the_call")

    TransferPhase.SUCCEEDED -> ProductText.get("pr_call_transferred")
    TransferPhase.FAILED -> ProductText.get("pr_transfer_failed")
    TransferPhase.AMBIGUOUS ->
        ProductText.get("pr_could_not_confirm_the_transfer")

}

internal fun transferActionText(
    offer: TransferOffer,
    phase: TransferPhase?,
): String = when (offer.kind) {
    TransferAction.BEGIN_CONSULTATION -> ProductText.get("pr_start_consultation")
    TransferAction.CANCEL_CONSULTATION -> ProductText.get("pr_cancel_consultation")
    TransferAction.COMMIT_TRANSFER -> ProductText.get("pr_transfer_call")
    // During COMMITTING, ending a leg gets a label warning that it may interrupt the transfer.
    TransferAction.END_LEG ->
        if (phase == TransferPhase.COMMITTING) ProductText.get("pr_end_local_call_may_interrupt_the")
        else ProductText.get("pr_end_call_341")

    TransferAction.RETRY_RESUME -> ProductText.get("pr_retry_resuming_call")
}
