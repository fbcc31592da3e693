/*
 * Outcome of identity selection; toString shows only presentation and source, never the number or
 * label.
 */
package pl.aldemex.sip.call

class IncomingIdentitySelection(
    val presentation: SipCallerIdPresentation,
    val number: String?,
    val label: String,
    val source: IncomingIdentitySource,
) {
    override fun toString(): String =
        "IncomingIdentitySelection(presentation=$presentation, source=$source)"
}
