/*
 * Holds one platform result for an operation, with sequence, outcome and final and late flags;
 * toString omits ids and generation.
 */
package pl.aldemex.sip.transfer

data class PlatformFact(
    val coreGeneration: String,
    val opId: Long,
    val originConnectionId: Long,
    val resultSequence: Long,
    val outcome: PlatformOutcome,
    val `final`: Boolean,
    val late: Boolean
) {
    override fun toString(): String =
        "PlatformFact(outcome=$outcome, final=${`final`}, late=$late)"
}
