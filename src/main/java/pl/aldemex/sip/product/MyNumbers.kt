package pl.aldemex.sip.product

import pl.aldemex.sip.call.ProductDialNumberPolicy

/** Edits the user's own (DDI) numbers; the first entry is the account's city number. */
object MyNumbers {
    const val LIMIT = 200

    /**
     * Duplicates are judged in comparable form, so "+48123456789" and "123456789" cannot both be
     * stored.
     */
    fun valid(entries: List<DdiEntry>): Boolean =
        entries.size <= LIMIT &&
            entries.all { InternalNumbers.validCityNumber(it.number) && it.name.length <= 40 && it.name.none(Char::isISOControl) } &&
            entries.map { InternalNumbers.comparableNumber(it.number) }.distinct().size == entries.size

    /**
     * Adds a number, or replaces the one stored as [original]; the main number goes first. A changed
     * number loses its confirmation. Null when [raw] is not a valid number or the result is not valid.
     */
    fun put(entries: List<DdiEntry>, original: String?, name: String, raw: String, main: Boolean): List<DdiEntry>? {
        val number = ProductDialNumberPolicy.normalize(raw)?.takeIf(InternalNumbers::validCityNumber) ?: return null
        // When [original] is not stored, the whole put returns null.
        val previous = original?.let { value -> entries.firstOrNull { it.number == value } ?: return null }
        // Confirmation survives only when the same normalized number is stored again; a renamed
        // entry keeps it.
        val entry = DdiEntry(name.trim(), number, previous?.number == number && previous.confirmed)
        // Identity, not equality, so only the entry found above is taken out.
        val others = entries.filterNot { it === previous }
        val updated = when {
            // The entry moves to the front and leaves its old place.
            main -> listOf(entry) + others
            previous != null -> entries.map { if (it === previous) entry else it }
            else -> entries + entry
        }
        return updated.takeIf(::valid)
    }

    /** Stores [values] and takes the city number and its confirmation from the first of them. */
    fun apply(settings: ProductAccountSettings, values: List<DdiEntry>): ProductAccountSettings {
        // An empty list clears the city number and its confirmation.
        val main = values.firstOrNull()
        return settings.copy(
            myNumbers = values,
            internalNumbers = settings.internalNumbers.copy(
                cityNumber = main?.number.orEmpty(),
                confirmed = main?.confirmed == true,
            ),
        )
    }
}
