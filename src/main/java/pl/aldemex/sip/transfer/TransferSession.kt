/*
 * Equality and hashing compare both the connection id and the generation string.
 */
package pl.aldemex.sip.transfer

public data class TransferSession internal constructor(
    val connectionId: Long,
    val coreGeneration: String,
)
