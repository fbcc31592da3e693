package pl.aldemex.sip.product

/** The names under which accounts are shown next to a call. */
class ProductCallAccounts private constructor(private val summaries: List<Summary>) {
    class Summary(val accountId: String, val name: String, val default: Boolean)

    fun find(accountId: String): Summary? = summaries.firstOrNull { it.accountId == accountId }

    /** With a single account there is nothing to tell apart, so no label is given. */
    fun label(accountId: String): String? = find(accountId)?.name?.takeIf { summaries.size > 1 }

    companion object {
        /**
         * A null [defaultAccountId] marks no account as default.
         */
        fun of(settings: List<ProductAccountSettings>, defaultAccountId: String?): ProductCallAccounts =
            ProductCallAccounts(
                settings.map {
                    // A blank label shows the service profile's label instead.
                    Summary(it.accountId, it.label.ifBlank { it.serviceProfile.label }, it.accountId == defaultAccountId)
                },
            )

        /** The account and the own number a call reached; null when the number is not known. */
        fun line(label: String?, destination: String?): String? =
            destination?.let { number -> label?.let { "$it · $number" } ?: number }
    }
}
