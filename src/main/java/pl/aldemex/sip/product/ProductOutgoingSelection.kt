package pl.aldemex.sip.product

/** Applies the user's account choice to one outgoing call. */
object ProductOutgoingSelection {
    fun resolve(
        choice: ProductCallAccountChoice,
        source: ProductDialSource,
        callbackAccountId: String?,
        accountIds: List<String>,
        defaultAccountId: String?,
    ): ProductDialAccountDecision = when (choice) {
        // The id is null when no default exists.
        ProductCallAccountChoice.DEFAULT_ACCOUNT -> ProductDialAccountDecision.Use(defaultAccountId)
        // Calling back from history uses the account the call came in on, while that account still exists.
        ProductCallAccountChoice.CALLBACK_ACCOUNT -> ProductDialAccountDecision.Use(
            callbackAccountId?.takeIf { source == ProductDialSource.HISTORY && it in accountIds } ?: defaultAccountId,
        )
        // The user is asked only when there is more than one account. One account is used
        // directly; with none, the default is used.
        ProductCallAccountChoice.ASK ->
            if (accountIds.size > 1) ProductDialAccountDecision.Ask
            else ProductDialAccountDecision.Use(accountIds.singleOrNull() ?: defaultAccountId)
    }
}
