/*
 * Bundles one read model of transfer state. Optional parts default to null or empty lists, and
 * schemaVersion defaults to 2.
 */
package pl.aldemex.sip.transfer

/**
 * Complete read model. Its string form hides all field values.
 */
public data class TransferSnapshot internal constructor(
    val session: TransferSession,
    val graphRevision: Long,
    val eventSequence: Long,
    val accountId: Long,
    val accountRevision: Long,
    val legs: List<TransferLeg>,
    val transfer: TransferProgress? = null,
    val selectedAudioLeg: Long? = null,
    val offers: List<TransferOffer> = emptyList(),
    val schemaVersion: Int = 2,
    val pendingEffects: List<PlatformEffect> = emptyList(),
) {
    /**
     * Replaces the generated string, so printing a snapshot shows no field values. Equality and
     * hashing still compare every field.
     */
    override fun toString(): String = "TransferSnapshot(<private>)"
}
