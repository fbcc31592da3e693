package pl.aldemex.sip.product

/** The account an outgoing call uses, or that the user has to be asked. */
sealed class ProductDialAccountDecision {
    /**
     * The id is null when no default account exists.
     */
    data class Use(val accountId: String?) : ProductDialAccountDecision()

    data object Ask : ProductDialAccountDecision()
}
