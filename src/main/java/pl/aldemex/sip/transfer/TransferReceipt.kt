/*
 * Holds the result of a transfer request. It can only be built inside this module, and
 * acceptedEventSequence stays null unless it is given.
 */
package pl.aldemex.sip.transfer

public data class TransferReceipt internal constructor(
    val session: TransferSession,
    val requestId: Long,
    val offerId: Long,
    val status: TransferReceiptStatus,
    val acceptedEventSequence: Long? = null,
)
