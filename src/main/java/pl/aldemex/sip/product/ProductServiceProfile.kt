package pl.aldemex.sip.product

import java.util.Locale

/** Whether an account is the operator's own service or another operator's SIP server. */
enum class ProductServiceProfile(private val labelKey: String) {
    OTOTELEFON("pr_ototelefon"),
    CUSTOM("pr_other_provider");

    val label: String get() = ProductText.get(labelKey)

    companion object {
        /** The operator's registrar hosts; every other server belongs to another operator. */
        private val OPERATOR_SERVERS = setOf("sip.provider.example", "203.0.113.10")

        // The host is trimmed, stripped of one trailing root dot and lowercased before the lookup,
        // so " SIP.Provider.Example. " still counts as the operator's.
        fun forServer(server: String): ProductServiceProfile =
            if (server.trim().trimEnd('.').lowercase(Locale.ROOT) in OPERATOR_SERVERS) OTOTELEFON else CUSTOM
    }
}
