/*
 * Lifecycle stages of a leg, where ENDED and FAILED are terminal.
 */
package pl.aldemex.sip.transfer

enum class LegLife {
    RESERVED,
    DIALING,
    RINGING,
    ACTIVE,
    ENDING,
    ENDED,
    FAILED,
    ;

    val terminal: Boolean get() = this == ENDED || this == FAILED
}
