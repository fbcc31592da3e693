/*
 * Two delivery values, LIVE and RECONCILIATION, with no further data attached.
 */
package pl.aldemex.sip.transfer

enum class PlatformDelivery { LIVE, RECONCILIATION }
