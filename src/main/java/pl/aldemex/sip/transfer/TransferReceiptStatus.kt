/*
 * Lists seven receipt outcomes. Declaration order fixes each constant's ordinal, so reordering
 * shifts those values.
 */
package pl.aldemex.sip.transfer

public enum class TransferReceiptStatus {
    ACCEPTED,

    DUPLICATE,

    STALE,

    MODE_CONFLICT,

    RESYNC_IN_PROGRESS,

    INVALID_TARGET,

    REFUSED,
}
