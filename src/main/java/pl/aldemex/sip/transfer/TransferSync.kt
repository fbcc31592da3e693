package pl.aldemex.sip.transfer

/**
 * Stan synchronizacji widoku transferu.
 */
enum class TransferSync {
    /**
     * Default state of TransferView, so a new view enables no offer.
     */
    DISCONNECTED,
    RESYNCING,
    /** Tylko w tym stanie widok pozwala użyć oferty. */
    CURRENT,
    INCONSISTENT,
}
