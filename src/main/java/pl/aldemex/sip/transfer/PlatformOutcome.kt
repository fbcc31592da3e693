/*
 * Five outcomes shared by platform facts and callback facts.
 */
package pl.aldemex.sip.transfer

enum class PlatformOutcome { OK, REFUSED, TIMEOUT, UNKNOWN, NOT_STARTED_STALE }
