/*
 * Carries one platform effect for a leg, keyed by core generation, operation id and revisions,
 * with a positive time budget; hasValidPayload checks the optional fields against the kind.
 */
package pl.aldemex.sip.transfer

data class PlatformEffect(
    val coreGeneration: String,
    val opId: Long,
    val revision: Long,
    val legId: Long,
    val callRevision: Long,
    val kind: PlatformEffectKind,
    val budgetMillis: Long,
    val fromLegId: Long? = null,
    val toLegId: Long? = null,
    val callbackId: Long? = null,
    val callbackAccepted: Boolean? = null
) {
    fun hasValidPayload(): Boolean {
        if (coreGeneration.isBlank() || opId <= 0L || revision <= 0L || legId <= 0L ||
            callRevision <= 0L || budgetMillis <= 0L
        ) return false
        // A handoff needs two distinct positive leg ids, so 3 to 3 fails; every other kind must
        // leave both null.
        if (kind == PlatformEffectKind.AUDIO_HANDOFF) {
            if (fromLegId == null || toLegId == null || fromLegId <= 0L || toLegId <= 0L ||
                fromLegId == toLegId
            ) return false
        } else if (fromLegId != null || toLegId != null) return false
        // The callback id and accepted flag belong only to COMPLETE_PLATFORM_CALLBACK; accepted
        // may be false.
        return if (kind == PlatformEffectKind.COMPLETE_PLATFORM_CALLBACK) {
            callbackId != null && callbackId > 0L && callbackAccepted != null
        } else callbackId == null && callbackAccepted == null
    }

    override fun toString(): String = "PlatformEffect(kind=$kind)"
}
