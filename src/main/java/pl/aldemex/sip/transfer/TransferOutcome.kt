/*
 * Result of a transfer; TransferProgress starts at NONE by default.
 */
package pl.aldemex.sip.transfer

enum class TransferOutcome {
    NONE,
    CANCELLED,
    FAILED,
    SUCCEEDED,
    AMBIGUOUS
}
