/*
 * Immutable snapshot of one transfer, keyed by id and revision, linking the original leg and an
 * optional consult leg; outcome, cleanup and reason start at NONE or PENDING, and every flag
 * starts false.
 */
package pl.aldemex.sip.transfer

data class TransferProgress(
    val id: Long,
    val revision: Long,
    val originalId: Long,
    val consultId: Long?,
    val phase: TransferPhase,
    val outcome: TransferOutcome = TransferOutcome.NONE,
    val cleanup: TransferCleanup = TransferCleanup.PENDING,
    val reason: TransferReason = TransferReason.NONE,
    val referSubmitted: Boolean = false,
    val referAccepted: Boolean = false,
    val completionKnown: Boolean = false,
    val outcomeAmbiguous: Boolean = false
)
