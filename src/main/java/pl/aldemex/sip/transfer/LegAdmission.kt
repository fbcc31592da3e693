/*
 * Admission states for a leg, from NONE through REFUSED or RELEASED.
 */
package pl.aldemex.sip.transfer

enum class LegAdmission { NONE, PENDING, ADMITTED, REFUSED, RELEASED }
