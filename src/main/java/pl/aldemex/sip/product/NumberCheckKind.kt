/*
 * Picks which number of an InternalNumbers value a check covers, and sets the matching
 * confirmation flag through copy.
 */
package pl.aldemex.sip.product

enum class NumberCheckKind {
    CITY,
    EXTENSION;

    fun number(values: InternalNumbers): String = if (this == CITY) values.cityNumber else values.extension

    fun withConfirmation(values: InternalNumbers, confirmed: Boolean): InternalNumbers =
        if (this == CITY) values.copy(confirmed = confirmed)
        else values.copy(extensionConfirmed = confirmed)
}
