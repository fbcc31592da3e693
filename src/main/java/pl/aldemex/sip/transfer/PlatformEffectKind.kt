/*
 * Names the seven effect kinds a PlatformEffect can request.
 */
package pl.aldemex.sip.transfer

enum class PlatformEffectKind {
    ADMIT_LEG,
    SET_INACTIVE,
    SET_ACTIVE,
    AUDIO_GATE_CLOSE,
    AUDIO_HANDOFF,
    RELEASE_LEG_PLATFORM,
    COMPLETE_PLATFORM_CALLBACK
}
