/*
 * Shows the no-audio notice only for the OTOTELEFON profile, once a call has been active for at
 * least 2,000 ms with exactly zero received packets.
 */
package pl.aldemex.sip.product

object NoIncomingAudioNotice {
    val MESSAGE: String
        get() = ProductText.get("pr_no_audio_the_other_person_may")

    fun visible(
        profile: ProductServiceProfile,
        active: Boolean,
        activeSince: Long?,
        now: Long,
        receivedPackets: Long?
    ): Boolean = profile == ProductServiceProfile.OTOTELEFON &&
        active && activeSince != null && now - activeSince >= 2_000L &&
        receivedPackets == 0L
}
