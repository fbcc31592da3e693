/*
 * Raw numeric state, flags, result and end reason for one leg.
 */
package pl.aldemex.sip.transfer

data class NativeLegFacts(
    val id: Long,
    val generation: Long,
    val state: Int,
    val flags: Int,
    val result: Int,
    val endReason: Int,
)
