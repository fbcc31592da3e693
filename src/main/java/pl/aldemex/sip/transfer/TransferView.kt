package pl.aldemex.sip.transfer

/**
 * Kompletny ekranowy wycinek modułu transferu.
 */
data class TransferView(
    val sync: TransferSync = TransferSync.DISCONNECTED,
    val snapshot: TransferSnapshot? = null,
    val deliveries: Map<Long, TransferDelivery> = emptyMap(),
    val lastReceipt: TransferReceiptStatus? = null,
    val targetDraft: String = "",
) {
    /** Oferta jest dostępna tylko przy aktualnej synchronizacji, gdy należy do migawki i nie ma znanego doręczenia. */
    fun enabled(offer: TransferOffer): Boolean =
        sync == TransferSync.CURRENT &&
            snapshot?.offers?.contains(offer) == true &&
            deliveries[offer.id].let { it == null || it == TransferDelivery.UNKNOWN }

    /** Nie ujawnia zawartości widoku w postaci tekstowej. */
    override fun toString(): String = "TransferView(sync=$sync, content=<private>)"
}
