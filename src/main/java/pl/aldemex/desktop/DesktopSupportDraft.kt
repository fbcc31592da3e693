/*
 * Builds a mailto URI from a recipient, percent-encoded subject and body, and keeps all three out
 * of toString.
 */
package pl.aldemex.desktop

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

data class DesktopSupportDraft(
    val recipient: String,
    val subject: String,
    val body: String,
) {
    val uri: URI
        get() = URI.create(
            "mailto:$recipient" +
                "?subject=${encode(subject)}" +
                "&body=${encode(body)}",
        )

    override fun toString(): String = "DesktopSupportDraft(redacted)"

    /**
     * URLEncoder form-encodes spaces as plus signs, so replacing them with %20 makes mail clients
     * show spaces.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
}
