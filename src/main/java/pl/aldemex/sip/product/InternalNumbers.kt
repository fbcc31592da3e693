package pl.aldemex.sip.product

import pl.aldemex.sip.call.ProductDialNumberPolicy

/** An account's internal (extension) numbering: its own extension, its city number and the colleagues it knows. */
data class InternalNumbers(
    val enabled: Boolean = false,
    val extension: String = "",
    val cityNumber: String = "",
    val confirmed: Boolean = false,
    val extensionConfirmed: Boolean = false,
    val directory: List<InternalDirectoryEntry> = emptyList(),
    val visibleToColleagues: Boolean = true,
) {
    /** An edit never confirms a number; a confirmation survives only while its number stays the same. */
    fun editedFrom(previous: InternalNumbers): InternalNumbers = copy(
        confirmed = previous.confirmed && cityNumber == previous.cityNumber,
        extensionConfirmed = previous.extensionConfirmed && extension == previous.extension,
    )

    companion object {
        // An extension has 2–6 digits. A city number has 9–15 digits with an optional leading "+".
        private val EXTENSION = Regex("[0-9]{2,6}")
        private val CITY = Regex("""\+?[0-9]{9,15}""")

        fun validExtension(value: String): Boolean = EXTENSION.matches(value)

        fun validCityNumber(value: String): Boolean = CITY.matches(value)

        /**
         * The national form used to compare numbers: a Polish number written as +48, 0048 or 48 followed by
         * nine digits compares equal to the nine digits alone.
         */
        fun comparableNumber(value: String?): String? {
            // Service codes containing '*' or '#' have no comparable form.
            val number = ProductDialNumberPolicy.normalize(value)?.takeIf { it.none { c -> c == '*' || c == '#' } }
                ?: return null
            // "48" plus nine digits counts as international. Any other number without "+" or "00"
            // is returned as it stands.
            val international = when {
                number.startsWith("+") -> number.drop(1)
                number.startsWith("00") -> number.drop(2)
                number.length == 11 && number.startsWith("48") -> number
                else -> return number
            }
            // "+48123456789" gives "123456789", and "0049301234" gives "+49301234".
            return if (international.length == 11 && international.startsWith("48")) international.drop(2)
            else "+$international"
        }
    }
}
