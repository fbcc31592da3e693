package pl.aldemex.sip.transfer

/** Decoded transport frame. */
data class NativeTransferFrame(
    val kind: Int,
    val response: Boolean,
    val operation: Int,
    val result: Int,
    val requestId: Long,
    val watermark: Long,
    val session: TransferSession,
    val snapshot: TransferSnapshot? = null,
    val facts: List<NativeLegFacts> = emptyList(),
    val runtimeGeneration: Long = 0,
    val receipt: TransferReceipt? = null,
    val refusal: Int = 1,
) { override fun toString(): String = "NativeTransferFrame(kind=$kind, content=<private>)" }
