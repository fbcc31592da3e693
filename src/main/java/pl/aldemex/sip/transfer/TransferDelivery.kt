/*
 * Enumerates three delivery states: SENDING, LOCKED and UNKNOWN.
 */
package pl.aldemex.sip.transfer

enum class TransferDelivery { SENDING, LOCKED, UNKNOWN }
