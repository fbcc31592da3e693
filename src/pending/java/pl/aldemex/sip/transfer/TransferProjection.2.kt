package pl.aldemex.sip.transfer

import pl.aldemex.sip.product.ProductText

/**
 * Maps every transfer phase to its display text, and a null phase falls back to the plain call
 * label. The exhaustive when means adding a phase will not compile until it gets a text here.
 */
@PublishedApi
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

/**
 * The button label depends on the offer kind. Only END_LEG also looks at the phase.
 */
@PublishedApi
internal fun transferActionText(
    offer: TransferOffer,
    phase: TransferPhase?,
): String = when (offer.kind) {
    TransferAction.BEGIN_CONSULTATION -> ProductText.get("pr_start_consultation")
    TransferAction.CANCEL_CONSULTATION -> ProductText.get("pr_cancel_consultation")
    TransferAction.COMMIT_TRANSFER -> ProductText.get("pr_transfer_call")
    // During COMMITTING, ending the local leg gets a warning label, because it may interrupt the
    // transfer that is in progress.
    TransferAction.END_LEG ->
        if (phase == TransferPhase.COMMITTING) ProductText.get("pr_end_local_call_may_interrupt_the")
        else ProductText.get("pr_end_call_341")

    TransferAction.RETRY_RESUME -> ProductText.get("pr_retry_resuming_call")
}
