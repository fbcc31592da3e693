package pl.aldemex.sip.product

/** The rules every saved set of accounts must keep. */
object ProductAccountRules {
    enum class Violation { ACCOUNT_LIMIT, DUPLICATE_ID, OTHER_OPERATOR }

    /**
     * Violations of the account limit, of unique ids, and of the other-operator lock: an account of another
     * operator is allowed only while the primary account is the operator's own.
     */
    fun violations(settings: List<ProductAccountSettings>, primaryAccountId: String?): List<Violation> = buildList {
        if (settings.size > ProductAccountManagement.MAX_ACCOUNTS) add(Violation.ACCOUNT_LIMIT)
        // Two settings sharing an id give a single violation.
        if (settings.map { it.accountId }.distinct().size != settings.size) add(Violation.DUPLICATE_ID)
        // An unknown or null primary id finds nothing, so any CUSTOM account is then a violation.
        val primary = settings.firstOrNull { it.accountId == primaryAccountId }
        if (settings.any { it.serviceProfile == ProductServiceProfile.CUSTOM } && !operatorPrimary(primary)) {
            add(Violation.OTHER_OPERATOR)
        }
    }

    /**
     * No primary is never the operator's own.
     */
    internal fun operatorPrimary(primary: ProductAccountSettings?): Boolean =
        primary?.serviceProfile == ProductServiceProfile.OTOTELEFON
}
