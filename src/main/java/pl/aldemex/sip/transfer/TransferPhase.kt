/*
 * Phases of a transfer: working steps come first, then cancelled, succeeded, failed and ambiguous
 * phases.
 */
package pl.aldemex.sip.transfer

enum class TransferPhase {
    HOLDING_A,
    ADMITTING_B,
    DIALING_B,
    CONSULTING,
    READY,
    HOLDING_B,
    COMMITTING,
    ENDING_B,
    RETURNING_A,
    RESUME_FAILED,
    CANCELLED,
    CANCELLED_PRIMARY_ENDED,
    SUCCEEDED,
    FAILED,
    AMBIGUOUS
}
