package pl.aldemex.sip.product

/** What an account does with a second incoming call while one is active. */
enum class SecondCallPolicy {
    BUSY,
    /**
     * A NOTIFY account offers the second call as a waiting call.
     */
    NOTIFY;

    /** The policy the core applies. */
    fun effective(): SecondCallPolicy = this
}
