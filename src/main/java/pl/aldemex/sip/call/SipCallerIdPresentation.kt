package pl.aldemex.sip.call

/**
 * Wire codes 0, 1 and 2 map to these in order.
 */
internal enum class SipCallerIdPresentation { UNKNOWN, AVAILABLE, WITHHELD }
