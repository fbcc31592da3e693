/*
 * Looks up the one valid city number of the single contact that owns a valid extension, giving
 * null when either match is absent or ambiguous.
 */
package pl.aldemex.sip.product

object ContactCityNumber {
    data class Row(val contactId: Long, val number: String)

    fun find(extension: String, rows: List<Row>): String? {
        if (!InternalNumbers.validExtension(extension)) return null
        val owners = rows.filter { it.number == extension }.map { it.contactId }.distinct()
        val owner = owners.singleOrNull() ?: return null
        val cities = rows.filter { it.contactId == owner && InternalNumbers.validCityNumber(it.number) }.map { it.number }.distinct()
        return cities.singleOrNull()
    }
}
