/*
 * Activity states a transfer leg can report, including an UNKNOWN fallback.
 */
package pl.aldemex.sip.transfer

enum class LegActivity { ACTIVE, INACTIVE, PENDING, FAILED, UNKNOWN }
