/*
 * Immutable offer of a TransferAction, optionally tied to a call or transfer id.
 */
package pl.aldemex.sip.transfer

data class TransferOffer(
    val id: Long,
    val kind: TransferAction,
    val callId: Long? = null,
    val transferId: Long? = null
)
