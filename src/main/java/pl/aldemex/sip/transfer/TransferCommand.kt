/*
 * Bundles one transfer request's session, ids, revisions, offer and optional target.
 */
package pl.aldemex.sip.transfer

data class TransferCommand(
    val session: TransferSession,
    val requestId: Long,
    val expectedGraphRevision: Long,
    val offer: TransferOffer,
    val callRevision: Long?,
    val transferRevision: Long?,
    val target: String? = null,
) {
    /**
     * Prints the target as a fixed placeholder, even when it is null, and leaves out the session
     * and revisions.
     */
    override fun toString(): String =
        "TransferCommand(requestId=$requestId, kind=${offer.kind}, target=<private>)"
}
