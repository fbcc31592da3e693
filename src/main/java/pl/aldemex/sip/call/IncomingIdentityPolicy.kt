/*
 * Picks the caller identity shown for an incoming call from up to three header candidates, and
 * vets names and user overrides. select percent-decodes every candidate's user part first, so the
 * privacy check and the label both see decoded text. It then returns withheld, the first usable
 * source, or unknown. cleanLabel is shared by select and callers; presentedName and
 * fromUserOverride are separate validators that share no state.
 */
package pl.aldemex.sip.call

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

import pl.aldemex.sip.product.ProductText

object IncomingIdentityPolicy {
    private const val MaxVisibleLabelLength = 64
    private const val MaxPresentationNameBytes = 64

    /**
     * Callers must supply candidates at index 0 and, whenever paiPresent or rpidPresent is set, at
     * indices 1 and 2.
     */
    fun select(
        identity: IncomingIdentitySnapshot,
        restricted: Boolean = false,
    ): IncomingIdentitySelection {
        val users = identity.candidates.map { candidate -> decodeUser(candidate.user) }
        // Privacy wins over any available identity: an explicit restriction, a privacy value of 2,
        // or any decoded user that cleans to "anonymous" in any case, such as "%41nonymous",
        // yields WITHHELD.
        val privacy =
            restricted ||
                identity.privacy == 2 ||
                users.any { user ->
                    cleanLabel(user)?.equals("anonymous", ignoreCase = true) == true
                }

        if (!privacy) {
            // Candidate indices: 0 = From, 1 = P-Asserted-Identity, 2 = Remote-Party-ID.
            val orderedSources =
                listOf(
                    1 to IncomingIdentitySource.PAI,
                    2 to IncomingIdentitySource.RPID,
                    0 to IncomingIdentitySource.FROM,
                )
            for ((candidateIndex, source) in orderedSources) {
                // PAI and RPID are tried only when their present flag is set, while From is always
                // tried last.
                val candidateMetadataPresent =
                    when (candidateIndex) {
                        1 -> identity.paiPresent
                        2 -> identity.rpidPresent
                        else -> true
                    }
                if (!candidateMetadataPresent) continue

                val candidate = identity.candidates[candidateIndex]
                val user = users[candidateIndex]
                val number = ProductDialNumberPolicy.normalize(user)
                // The display name is preferred, then the normalized number, then the cleaned
                // user. If all three are null, the loop moves on to the next source.
                val label =
                    cleanLabel(candidate.display)
                        ?: number
                        ?: cleanLabel(user)
                        ?: continue
                return IncomingIdentitySelection(
                    presentation = SipCallerIdPresentation.AVAILABLE,
                    number = number,
                    label = label,
                    source = source,
                )
            }
            // Reached when no source produced a label, for example when From has neither a display
            // name nor a user.
            return IncomingIdentitySelection(
                presentation = SipCallerIdPresentation.UNKNOWN,
                number = null,
                label = ProductText.get("pr_unknown_number"),
                source = IncomingIdentitySource.NONE,
            )
        }
        return IncomingIdentitySelection(
            presentation = SipCallerIdPresentation.WITHHELD,
            number = null,
            label = ProductText.get("pr_private_number"),
            source = IncomingIdentitySource.NONE,
        )
    }

    /**
     * Strips control, format and separator characters and U+FFFD, trims, and cuts to 64 UTF-16
     * chars. A result that is blank becomes null.
     */
    fun cleanLabel(value: String?): String? =
        value
            ?.filterNot { character ->
                character.isISOControl() ||
                    Character.getType(character).toByte() == Character.FORMAT ||
                    character == LineSeparator ||
                    character == ParagraphSeparator ||
                    character == ReplacementCharacter
            }
            ?.trim()
            ?.take(MaxVisibleLabelLength)
            ?.ifBlank { null }

    /**
     * Only an empty string or exactly two ASCII digits pass; "07" is returned, while "7" or "123"
     * give null.
     */
    fun fromUserOverride(value: String): String? =
        value.takeIf {
            it.isEmpty() ||
                (it.length == 2 && it.all { character -> character in '0'..'9' })
        }

    fun presentedName(value: String): String? {
        val trimmed = value.trim()
        // The limit counts UTF-8 bytes, not chars, so 22 three-byte characters (66 bytes) are
        // rejected.
        if (trimmed.toByteArray(StandardCharsets.UTF_8).size > MaxPresentationNameBytes) return null

        // Reject characters that cannot safely appear inside a quoted display name.
        for (character in trimmed) {
            if (
                character.isISOControl() ||
                Character.getType(character).toByte() == Character.FORMAT ||
                character == '"' ||
                character == '\\' ||
                character == LineSeparator ||
                character == ParagraphSeparator ||
                Character.isSurrogate(character)
            ) {
                return null
            }
        }
        return trimmed
    }

    /**
     * Percent-decodes to bytes and reads them as strict UTF-8, so "%41b" becomes "Ab".
     */
    private fun decodeUser(value: String?): String? {
        if (value == null || '%' !in value) return value
        // A short escape, non-hex digits or malformed UTF-8 throws inside runCatching, and the raw
        // value is returned unchanged.
        return runCatching {
            val bytes = ByteArrayOutputStream()
            var index = 0
            while (index < value.length) {
                if (value[index] == '%') {
                    check(index + 2 < value.length)
                    bytes.write(value.substring(index + 1, index + 3).toInt(16))
                    index += 3
                    continue
                }
                // Literal runs between escapes are copied as UTF-8 bytes, so already-decoded
                // non-ASCII text survives alongside escapes.
                val nextEscape = value.indexOf('%', startIndex = index).takeIf { it >= 0 } ?: value.length
                bytes.write(value.substring(index, nextEscape).toByteArray(StandardCharsets.UTF_8))
                index = nextEscape
            }
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        }.getOrDefault(value)
    }

    private const val LineSeparator = '\u2028'
    private const val ParagraphSeparator = '\u2029'
    private const val ReplacementCharacter = '\uFFFD'
}
