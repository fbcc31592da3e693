/*
 * Which side started a leg, either incoming or outgoing.
 */
package pl.aldemex.sip.transfer

enum class LegDirection { INCOMING, OUTGOING }
