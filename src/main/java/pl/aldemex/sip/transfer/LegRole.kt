/*
 * Marks a leg as the original call or the consult call.
 */
package pl.aldemex.sip.transfer

enum class LegRole { ORIGINAL, CONSULT }
