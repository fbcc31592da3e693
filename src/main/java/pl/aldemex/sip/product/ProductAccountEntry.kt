package pl.aldemex.sip.product

/** An existing account as a start-code link sees it. */
data class ProductAccountEntry(
    val settings: ProductAccountSettings,
    val displayName: String,
    val default: Boolean,
    val server: String,
    val port: String,
) {
    /**
     * The id lives only in the settings, so the two cannot disagree.
     */
    val accountId: String get() = settings.accountId
    val name: String get() = displayName

    /**
     * The settings inside hold the user's numbers and grants.
     */
    override fun toString(): String = "ProductAccountEntry(redacted)"
}
