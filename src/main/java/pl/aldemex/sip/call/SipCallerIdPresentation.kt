/*
 * Presentation states that frame decoding maps from raw values 0, 1 and 2.
 */
package pl.aldemex.sip.call

enum class SipCallerIdPresentation { UNKNOWN, AVAILABLE, WITHHELD }
