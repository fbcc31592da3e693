/*
 * Defines twelve fixed reason constants. Their declaration order sets each ordinal, so reordering
 * them changes any ordinal-based comparison.
 */
package pl.aldemex.sip.transfer

public enum class TransferReason {
    NONE,
    USER_CANCEL,
    PRIMARY_ENDED,
    CONSULT_ENDED,
    TARGET_REJECTED,
    HOLD_FAILED,
    PLATFORM_FAILED,
    RESUME_FAILED,
    REFER_REJECTED,
    NOTIFY_FAILED,
    TIMEOUT,
    UNKNOWN,
}
