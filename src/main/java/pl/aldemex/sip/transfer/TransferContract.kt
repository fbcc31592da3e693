/*
 * Decides which user actions a transfer phase allows, and checks that a TransferSnapshot is
 * internally consistent. permittedActions maps the current transfer phase, or no transfer at all,
 * to a set of actions. valid checks the snapshot in order: header fields, legs and the selected
 * audio leg, then the transfer's ids, roles and phase/outcome/cleanup pairing, then the READY leg
 * states, and finally each offer against permittedActions.
 */
package pl.aldemex.sip.transfer

/**
 * A null phase means no transfer exists, and only then is BEGIN_CONSULTATION allowed; terminal
 * phases and any phase not listed fall to else and allow only END_LEG.
 */
fun permittedActions(phase: TransferPhase?) = when (phase) {
    null -> setOf(TransferAction.BEGIN_CONSULTATION, TransferAction.END_LEG)
    TransferPhase.HOLDING_A, TransferPhase.ADMITTING_B, TransferPhase.DIALING_B,
    TransferPhase.CONSULTING, TransferPhase.HOLDING_B ->
        setOf(TransferAction.CANCEL_CONSULTATION, TransferAction.END_LEG)
    TransferPhase.READY ->
        setOf(TransferAction.CANCEL_CONSULTATION, TransferAction.END_LEG,
            TransferAction.COMMIT_TRANSFER)
    TransferPhase.RESUME_FAILED ->
        setOf(TransferAction.RETRY_RESUME, TransferAction.END_LEG)
    else -> setOf(TransferAction.END_LEG)
}

/** Structural consistency of the snapshot's legs, transfer and offers. */
fun TransferSnapshot.valid(): Boolean {
    // There are at most two legs, each with a unique id and a unique role; a null platformOpId
    // passes because it defaults to 1.
    if (schemaVersion != 2 || session.connectionId <= 0L ||
        session.coreGeneration.isBlank() || graphRevision <= 0L ||
        eventSequence <= 0L || accountId <= 0L || accountRevision <= 0L ||
        legs.size > 2 || legs.map { it.id }.distinct().size != legs.size ||
        legs.map { it.role }.distinct().size != legs.size ||
        legs.any { it.id <= 0L || it.revision <= 0L || (it.platformOpId ?: 1L) <= 0L })
        return false
    if (selectedAudioLeg != null &&
        legs.none { it.id == selectedAudioLeg && it.life == LegLife.ACTIVE })
        return false

    // Copying the property into a local lets Kotlin smart-cast it to non-null below.
    val transfer = transfer
    if (transfer != null) {
        if (transfer.id <= 0L || transfer.revision <= 0L || transfer.originalId <= 0L ||
            (transfer.consultId != null && transfer.consultId <= 0L) ||
            (transfer.consultId != null && transfer.consultId == transfer.originalId))
            return false
        if (legs.any { leg ->
                (leg.id == transfer.originalId && leg.role != LegRole.ORIGINAL) ||
                (transfer.consultId != null && leg.id == transfer.consultId &&
                    leg.role != LegRole.CONSULT)
            }) return false
        val terminal = setOf(TransferPhase.CANCELLED, TransferPhase.CANCELLED_PRIMARY_ENDED,
            TransferPhase.SUCCEEDED, TransferPhase.FAILED, TransferPhase.AMBIGUOUS)
        // A transfer with no consult leg yet may only be in HOLDING_A, ADMITTING_B or a terminal
        // phase.
        if (transfer.consultId == null && transfer.phase !in terminal &&
            transfer.phase !in setOf(TransferPhase.HOLDING_A, TransferPhase.ADMITTING_B))
            return false
        // These checks tie the refer and outcome flags together; for example, SUCCEEDED needs the
        // refer submitted and completion known without ambiguity.
        if (transfer.referAccepted && !transfer.referSubmitted) return false
        if (transfer.outcome == TransferOutcome.SUCCEEDED &&
            (!transfer.referSubmitted || !transfer.completionKnown || transfer.outcomeAmbiguous))
            return false
        if (transfer.outcome == TransferOutcome.AMBIGUOUS &&
            (!transfer.outcomeAmbiguous || transfer.completionKnown))
            return false
        when (transfer.phase) {
            // In these recovery phases the outcome is already FAILED or CANCELLED; cleanup must be
            // FAILED for RESUME_FAILED and PENDING for the other two.
            TransferPhase.RESUME_FAILED, TransferPhase.ENDING_B, TransferPhase.RETURNING_A -> {
                if (transfer.outcome !in
                    setOf(TransferOutcome.FAILED, TransferOutcome.CANCELLED)) return false
                if (transfer.cleanup != if (transfer.phase == TransferPhase.RESUME_FAILED)
                        TransferCleanup.FAILED else TransferCleanup.PENDING)
                    return false
            }
            TransferPhase.CANCELLED -> {
                if (transfer.outcome != TransferOutcome.CANCELLED ||
                    transfer.cleanup != TransferCleanup.COMPLETE) return false
            }
            // Unlike CANCELLED, this phase and the three phases after it do not check cleanup.
            TransferPhase.CANCELLED_PRIMARY_ENDED -> {
                if (transfer.outcome != TransferOutcome.CANCELLED) return false
            }
            TransferPhase.SUCCEEDED -> {
                if (transfer.outcome != TransferOutcome.SUCCEEDED) return false
            }
            TransferPhase.FAILED -> {
                if (transfer.outcome != TransferOutcome.FAILED) return false
            }
            TransferPhase.AMBIGUOUS -> {
                if (transfer.outcome != TransferOutcome.AMBIGUOUS) return false
            }
            else -> {
                if (transfer.outcome != TransferOutcome.NONE ||
                    transfer.cleanup != TransferCleanup.PENDING) return false
            }
        }
        // READY requires the original leg confirmed on hold and inactive, and the consult leg
        // active, unheld and selected for audio.
        if (transfer.phase == TransferPhase.READY) {
            val original = legs.firstOrNull { it.id == transfer.originalId } ?: return false
            val consult = legs.firstOrNull { it.id == transfer.consultId } ?: return false
            if (original.life != LegLife.ACTIVE || consult.life != LegLife.ACTIVE ||
                original.localHold != LocalHold.CONFIRMED ||
                original.activity != LegActivity.INACTIVE ||
                consult.localHold != LocalHold.NONE ||
                consult.activity != LegActivity.ACTIVE ||
                selectedAudioLeg != consult.id)
                return false
        }
    }

    if (offers.map { it.id }.distinct().size != offers.size) return false
    // Offer ids must be unique, and each offer's kind must be permitted for the current phase. For
    // example, in READY a COMMIT_TRANSFER offer passes only with a null callId, the transfer's id,
    // and no refer submitted yet.
    return offers.all { offer ->
        val leg = legs.firstOrNull { it.id == offer.callId }
        offer.id > 0L && offer.kind in permittedActions(transfer?.phase) && when (offer.kind) {
            TransferAction.BEGIN_CONSULTATION -> transfer == null &&
                offer.transferId == null && leg?.role == LegRole.ORIGINAL &&
                leg.life == LegLife.ACTIVE
            // END_LEG never carries a transferId, even while a transfer is in progress.
            TransferAction.END_LEG -> leg != null && !leg.life.terminal &&
                offer.transferId == null
            TransferAction.RETRY_RESUME -> transfer != null &&
                offer.transferId == transfer.id &&
                leg != null && leg.id == transfer.originalId
            else -> transfer != null && offer.transferId == transfer.id &&
                offer.callId == null && !transfer.referSubmitted
        }
    }
}
