package pl.aldemex.sip.transfer

/** Platform notification; toString only shows the kind. */
data class PlatformCallback(
    val callbackId: Long,
    val coreGeneration: String,
    val legId: Long,
    val kind: PlatformCallbackKind,
) {
    /**
     * Only the kind is printed, so ids and generation stay out of logs.
     */
    override fun toString(): String = "PlatformCallback(kind=$kind)"
}
