/*
 * Turns a tel: or sip: link into a normalized dial number and, for sip:, the id of the account
 * whose server matches the link's host. parse rejects links that are too long or that contain
 * control characters, a fragment or a query, and it returns null for any link it cannot parse. Any
 * exception from URI parsing or decoding also becomes null through runCatching.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.call.ProductDialNumberPolicy
import java.net.URI
import java.net.URLDecoder
import kotlin.text.Charsets

/** Dial request parsed from a tel: or sip: link. */
internal class DesktopDialLink(
    val number: String,
    val accountId: String? = null,
) {
    /**
     * Keeps the number and account id out of logs and string output.
     */
    override fun toString(): String = "DesktopDialLink(redacted)"

    companion object {
        fun isDialLink(raw: String): Boolean =
            raw.startsWith("tel:", ignoreCase = true) || raw.startsWith("sip:", ignoreCase = true)

        fun parse(raw: String, accounts: List<DesktopAccount>): DesktopDialLink? = runCatching {
            if (raw.length > 2048 || raw.any(Char::isISOControl)) return null
            val uri = URI(raw)
            if (uri.rawFragment != null) return null
            val part = uri.rawSchemeSpecificPart ?: return null
            if (uri.scheme.equals("tel", true)) {
                // tel: links with any parameter or query are rejected.
                if (part.contains(';') || part.contains('?')) return null
                val number = ProductDialNumberPolicy.normalize(decodePart(part)) ?: return null
                return DesktopDialLink(number)
            }
            // A sip: link must have exactly one '@' between the user part and the host.
            if (!uri.scheme.equals("sip", true) || part.contains('?') || part.count { it == '@' } != 1) return null
            val pieces = part.split(';')
            // Only the user=phone and transport=udp parameters are accepted.
            if (pieces.drop(1).any {
                    !it.equals("user=phone", true) && !it.equals("transport=udp", true)
                }
            ) return null
            val user = decodePart(pieces[0].substringBefore('@'))
            val number = ProductDialNumberPolicy.normalize(user) ?: return null
            // The host part is parsed again as an authority so that host and port can be read,
            // e.g. "host:5062" gives port 5062 and a bare host gives port -1.
            val endpoint = URI("sip://${pieces[0].substringAfter('@')}")
            if (endpoint.rawUserInfo != null || endpoint.rawPath?.isNotEmpty() == true) return null
            val host = endpoint.host
            if (host.isNullOrBlank()) return null
            // The host is compared with each account server case-insensitively, ignoring a
            // trailing dot. A link without a port matches any account port, and the first matching
            // account wins. With no match the link is rejected.
            val account = accounts.firstOrNull {
                it.server.trimEnd('.').equals(host.trimEnd('.'), true) &&
                    (endpoint.port == -1 || endpoint.port == it.port)
            } ?: return null
            DesktopDialLink(number, account.id)
        }.getOrNull()

        /**
         * Plus signs are escaped before URL decoding so that a leading + in a number survives
         * instead of turning into a space.
         */
        private fun decodePart(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)
    }
}
