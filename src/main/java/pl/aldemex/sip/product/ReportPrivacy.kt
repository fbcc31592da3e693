package pl.aldemex.sip.product

/** Hides personal data in text that leaves the computer (problem reports, diagnostic lines). */
object ReportPrivacy {
    const val MARKER = "[ukryto]"

    private val PATTERNS = listOf(
        Regex("""(?i)\b(?:sips?|tel):[^\s;>,]+"""),
        Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}"""),
        Regex("""\b(?:[0-9]{1,3}\.){3}[0-9]{1,3}\b"""),
        Regex("""(?i)\b(?:[0-9a-f]{1,4}:){3,7}[0-9a-f]{1,4}\b|(?:[0-9a-f]{1,4}:)+:(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?"""),
        // Phone numbers: five or more digits, possibly split by common separators; ISO dates are left alone.
        Regex("""(?<![0-9.:-])(?![0-9]{4}-[0-9]{2}-[0-9]{2})\+?[0-9](?:[ ().-]{0,2}[0-9]){4,}"""),
    )

    fun redact(text: String, identities: Collection<String> = emptyList()): String {
        var result = text
        // Longest identities are replaced first, so a login contained in a longer one cannot leave
        // part of the longer one visible; entries shorter than two characters are skipped.
        identities.map(String::trim).filter { it.length >= 2 }.distinct().sortedByDescending { it.length }.forEach {
            result = result.replace(it, MARKER, ignoreCase = true)
        }
        // The patterns run in list order on the already replaced text, so an address inside a SIP
        // URI goes with the URI.
        PATTERNS.forEach { result = it.replace(result, MARKER) }
        return result
    }
}
