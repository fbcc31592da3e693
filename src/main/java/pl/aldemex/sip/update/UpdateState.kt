package pl.aldemex.sip.update

import java.io.File

/** What the update panel shows. [status] is a text key; [ready] is a downloaded package whose hash matched. */
data class UpdateState(
    val automatic: Boolean = true,
    val working: Boolean = false,
    val progress: Int? = null,
    val status: String? = null,
    val ready: File? = null,
    val release: UpdateRelease? = null,
    val snoozedUntil: Long = 0L,
) {
    /** The card is shown while a release is offered, unless it was dismissed or put off until later. */
    fun showCard(dismissed: Boolean, now: Long): Boolean = !dismissed && release != null && now >= snoozedUntil
}
