/*
 * Holds one attended-transfer state and derives boolean views from its flags bitmask and phase.
 * Each flag property tests a single bit. canComplete and platformCompleted also require a specific
 * phase, and terminal and inProgress combine phase with flags.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.transfer.TransferOutcome
import pl.aldemex.sip.transfer.TransferPhase
import pl.aldemex.sip.transfer.TransferReason

/** Desktop-only immutable snapshot of an attended transfer. */
data class DesktopAttendedTransfer(
    val phase: TransferPhase,
    val outcome: TransferOutcome,
    val reason: TransferReason,
    val flags: Int,
    val revision: Long,
    val transferId: Long,
    val generation: Long,
    val callId: Long,
    val code: Int,
    val target: String,
    val consultInstance: Long,
) {
    val originalHeld: Boolean get() = flags and 0x01 != 0
    val consultAnswered: Boolean get() = flags and 0x02 != 0
    val referSubmitted: Boolean get() = flags and 0x04 != 0
    val canReturn: Boolean get() = flags and 0x08 != 0
    /**
     * For example, flags 0x18 with phase READY make both canReturn and canComplete true, while the
     * same flags in any other phase leave canComplete false.
     */
    val canComplete: Boolean get() = flags and 0x10 != 0 && phase == TransferPhase.READY
    val audioConsult: Boolean get() = flags and 0x20 != 0
    val platformCompleted: Boolean get() = phase == TransferPhase.SUCCEEDED && flags and 0x40 != 0

    companion object {
        const val RETURN = 2
        const val COMPLETE = 3
        const val RETRY_RESUME = 4
    }
    val terminal: Boolean get() = phase in setOf(
        TransferPhase.CANCELLED, TransferPhase.CANCELLED_PRIMARY_ENDED, TransferPhase.SUCCEEDED,
        TransferPhase.FAILED, TransferPhase.AMBIGUOUS,
    )
    /**
     * A terminal transfer still counts as in progress while the original call is held or the
     * consult is an audio consult.
     */
    val inProgress: Boolean get() = !terminal || originalHeld || audioConsult

    /**
     * Shows only phase and revision, so target and the other fields stay out of the string form.
     */
    override fun toString(): String = "DesktopAttendedTransfer(phase=$phase, revision=$revision)"
}
