package pl.aldemex.sip.product

/** Checks made before an account is added or edited. */
object ProductAccountManagement {
    const val MAX_ACCOUNTS = 10

    /**
     * 1–128 letters, digits or `_.~+-`.
     */
    private val LOGIN = Regex("[A-Za-z0-9_.~+\\-]{1,128}")

    val LIMIT_MESSAGE: String get() = ProductText.get("pr_account_limit")
    val OTHER_OPERATOR_LOCKED: String get() = ProductText.get("pr_other_operator_locked")

    fun canAdd(existingCount: Int): Boolean = existingCount < MAX_ACCOUNTS

    /** Another operator's account may be added only while the primary (first remaining) account is the operator's own. */
    fun otherOperatorAllowed(existing: List<ProductAccountSettings>, excludingAccountId: String?): Boolean =
        ProductAccountRules.operatorPrimary(existing.firstOrNull { it.accountId != excludingAccountId })

    /**
     * A localized message for the first problem, or null. Without [requireServer] the login may name its
     * server as `user@server`.
     */
    fun credentialsError(login: String, password: String, requirePassword: Boolean, requireServer: Boolean): String? {
        // With [requireServer] the whole login must match, so any '@' fails. Otherwise only the
        // part before the first '@' is checked.
        val user = login.trim().let { if (requireServer) it else it.substringBefore('@') }
        if (!LOGIN.matches(user)) return ProductText.get("pr_invalid_login")
        // An empty password that is not required skips the remaining checks.
        if (password.isEmpty()) return if (requirePassword) ProductText.get("pr_password_required") else null
        // Printable ASCII only, so a space fails.
        if (password.length > 128 || password.any { it.code !in 33..126 }) return ProductText.get("pr_invalid_password")
        return null
    }

    fun endpointError(server: String, port: String): String? = when {
        !AccountStartOptions.validServer(server.trim()) -> ProductText.get("pr_invalid_server")
        // The length is checked before toInt, so no long input overflows. "0" and "65536" are
        // rejected.
        port.trim().let { it.isEmpty() || it.length > 5 || !it.all(Char::isDigit) || it.toInt() !in 1..65_535 } ->
            ProductText.get("pr_invalid_port")
        else -> null
    }

    /**
     * The length is measured trimmed, but control characters count anywhere.
     */
    fun labelError(label: String): String? =
        ProductText.get("pr_invalid_account_name").takeIf { label.trim().length > 40 || label.any(Char::isISOControl) }

    /** Drops the spaces and control characters a pasted login or password picks up. */
    fun credentialInput(value: String): String = value.filterNot { it.isWhitespace() || it.isISOControl() }

    /** The [label], or the service's name, made unique among [existingNames] with a number. */
    fun suggestedName(server: String, existingNames: List<String>, label: String?): String {
        val base = label?.trim()?.takeIf(String::isNotEmpty)
            ?: ProductServiceProfile.forServer(server).let { if (it == ProductServiceProfile.OTOTELEFON) it.label else server.trim() }
        // With "Home" taken this gives "Home 2". It always ends, because [existingNames] is
        // finite.
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base $it" }.first { it !in existingNames }
    }
}
