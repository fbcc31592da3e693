/*
 * Tracks the local hold request on a leg, from request to resume.
 */
package pl.aldemex.sip.transfer

enum class LocalHold { NONE, REQUESTED, CONFIRMED, RESUMING, FAILED, UNKNOWN }
