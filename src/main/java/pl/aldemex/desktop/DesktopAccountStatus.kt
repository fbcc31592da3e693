package pl.aldemex.desktop

/** Registration status of one desktop account. */
data class DesktopAccountStatus(
    val nativeSlot: Int,
    val receivesCalls: Boolean,
    val state: Int = 0,
    val code: Int = 0,
) {
    /** Whether the registration state counts as ready (state 1 or 3). */
    val ready: Boolean
        get() = state == 1 || state == 3

    /**
     * Lists every field by hand, so a field added to the constructor stays out of this text until
     * it is added here.
     */
    override fun toString(): String =
        "DesktopAccountStatus(nativeSlot=$nativeSlot, receivesCalls=$receivesCalls, state=$state, code=$code)"
}
