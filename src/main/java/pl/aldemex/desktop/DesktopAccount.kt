package pl.aldemex.desktop

import java.util.UUID
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductServiceProfile

/**
 * One SIP registration on this computer.
 */
data class DesktopAccount(
    val id: String = UUID.randomUUID().toString(),
    val profile: ProductServiceProfile = ProductServiceProfile.OTOTELEFON,
    val login: String,
    val server: String = "sip.provider.example",
    val port: Int = 5060,
    /** A display label for the account. */
    val label: String = "",
    val managedPassword: Boolean = false,
    /**
     * The full settings block; [settings] overlays the fields above on it.
     */
    val productSettings: ProductAccountSettings = ProductAccountSettings(
        accountId = id,
        serviceProfile = profile,
        label = label,
        managedPassword = managedPassword,
    ),
) {
    /**
     * Built on each read, so the top-level id, profile, label and managedPassword always win over
     * the same fields inside productSettings. A copy made with only productSettings changed still
     * reports the outer values.
     */
    val settings: ProductAccountSettings
        get() = productSettings.copy(
            accountId = id,
            serviceProfile = profile,
            label = label,
            managedPassword = managedPassword,
        )

    /**
     * Keeps the login, server and settings out of logs and error text; the generated data-class
     * string would print every field.
     */
    override fun toString(): String = "DesktopAccount(redacted)"
}
