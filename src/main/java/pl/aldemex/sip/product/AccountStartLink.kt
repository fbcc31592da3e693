/*
 * Turns a start-code link into a login, a password and AccountStartOptions, or into null when
 * anything about the link is off. parse strips the prefix, then splits and URL-decodes the pairs.
 * It rejects unknown keys and repeated ones, checks each field in turn, and builds the options
 * from them. Each failure, thrown or checked, ends in null rather than an exception, because the
 * body runs inside runCatching and every check returns null from parse.
 */
package pl.aldemex.sip.product

import java.net.URLDecoder
import pl.aldemex.sip.call.ProductDialNumberPolicy

/**
 * A provider's start-code link, `bitcaller://konto?login=…&password=…`. Besides login and password it
 * may carry `managed` (1: the provider keeps the password), `server`, `port`, `name`, repeated `number`
 * (the user's own numbers), the recording grant `rec_sig`, `rec_until`, `rec_policy`, and
 * `transcription` (0/1). Every key appears at most once, except `number`.
 */
class AccountStartLink private constructor(
    val login: String,
    val password: String,
    val managedPassword: Boolean,
    val options: AccountStartOptions,
) {
    override fun toString(): String = "AccountStartLink(redacted)"

    companion object {
        private const val PREFIX = "bitcaller://konto?"
        private const val OPERATOR_SERVER = "sip.provider.example"
        private val LOGIN = Regex("[A-Za-z0-9_.~+\\-]{1,128}")
        private val KEYS = setOf(
            "login", "password", "managed", "server", "port", "name", "number",
            "rec_sig", "rec_until", "rec_policy", "transcription",
        )

        val INVALID_MESSAGE: String get() = ProductText.get("pr_invalid_start_code")

        fun parse(code: String): AccountStartLink? = runCatching {
            val trimmed = code.trim()
            // Links over 4096 characters are refused before any decoding.
            if (trimmed.length > 4096 || !trimmed.startsWith(PREFIX)) return null
            // Empty segments, as from a doubled or trailing '&', are skipped; a segment without
            // '=' fails the whole link.
            val pairs = trimmed.removePrefix(PREFIX).split('&').filter(String::isNotEmpty).map { part ->
                if ('=' !in part) return null
                // Only the first '=' splits, so in password=a=b the value is a=b; a malformed
                // percent escape throws, and parse returns null.
                URLDecoder.decode(part.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(part.substringAfter('='), Charsets.UTF_8)
            }
            if (pairs.any { (key, value) -> key !in KEYS || value.any(Char::isISOControl) }) return null
            val values = pairs.filter { it.first != "number" }
            // Two login keys, for example, fail here, while number may repeat.
            if (values.map { it.first }.distinct().size != values.size) return null
            val fields = values.toMap()
            val login = fields["login"]?.takeIf(LOGIN::matches) ?: return null
            val password = fields["password"].orEmpty()
            if (password.length > 128 || password.any { it.code !in 33..126 }) return null
            // An absent managed key means false; anything other than 0 or 1 fails the link.
            val managed = flag(fields["managed"]) ?: return null
            val server = fields["server"] ?: OPERATOR_SERVER
            if (!AccountStartOptions.validServer(server)) return null
            // 70000 passes the length and digit checks but not the range.
            val port = fields["port"]?.also { if (it.length > 5 || !it.all(Char::isDigit) || it.toInt() !in 1..65_535) return null }
            val label = fields["name"]?.trim()?.also { if (it.isEmpty() || it.length > 40) return null }
            val numbers = pairs.filter { it.first == "number" }.map {
                // +48 22 123-45-67 normalizes to +48221234567 and passes; one bad number fails the
                // whole link.
                ProductDialNumberPolicy.normalize(it.second)?.takeIf(InternalNumbers::validCityNumber) ?: return null
            }
            // The limit counts repeats, since duplicates are removed only when the options are
            // built.
            if (numbers.size > MyNumbers.LIMIT) return null
            // Unlike managed, an absent transcription key stays null, so apply keeps the account's
            // own setting.
            val transcription = fields["transcription"]?.let { flag(it) ?: return null }
            AccountStartLink(
                login, password, managed,
                AccountStartOptions(
                    profile = ProductServiceProfile.forServer(server),
                    endpointServer = server,
                    port = port,
                    accountLabel = label,
                    managedPassword = managed,
                    numbers = numbers.distinct(),
                    recordingSignature = fields["rec_sig"],
                    recordingValidUntil = fields["rec_until"],
                    recordingPolicy = fields["rec_policy"],
                    transcriptionAllowed = transcription,
                ),
            )
        }.getOrNull()

        private fun flag(value: String?): Boolean? = when (value) {
            null, "0" -> false
            "1" -> true
            else -> null
        }
    }
}
