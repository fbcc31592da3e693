package pl.aldemex.sip.product

/** Where the number being dialled came from. */
enum class ProductDialSource {
    DIALER,
    /**
     * Only HISTORY lets CALLBACK_ACCOUNT use the account a call came in on.
     */
    HISTORY,
}
