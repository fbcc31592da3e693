package pl.aldemex.sip.product

/** The messages shown after a call ends or a registration fails. */
object ProductUserMessages {
    enum class CallOutcome(val key: String?) {
        NONE(null),
        BUSY("pr_number_busy"),
        WRONG_NUMBER("pr_wrong_number"),
        UNAVAILABLE("pr_callee_unavailable"),
        DECLINED("pr_call_declined"),
        FAILED("ca_call_failed"),
    }

    /** Only an outgoing call the user did not end himself reports why it did not connect. */
    fun callOutcome(code: Int, outgoing: Boolean, answered: Boolean, localEndRequested: Boolean): CallOutcome = when {
        // The first matching branch wins, so a locally ended, codeless or incoming call never
        // reports a reason, whatever its code.
        localEndRequested || code == 0 || !outgoing -> CallOutcome.NONE
        // Once answered, only a 5xx end counts as a failure; busy or not-found codes no longer
        // apply.
        answered -> if (code >= 500) CallOutcome.FAILED else CallOutcome.NONE
        code == 486 || code == 600 -> CallOutcome.BUSY
        code == 404 || code == 484 || code == 604 -> CallOutcome.WRONG_NUMBER
        code == 408 || code == 480 -> CallOutcome.UNAVAILABLE
        code == 603 -> CallOutcome.DECLINED
        // 487 is a cancelled request, so it stays silent instead of falling through to FAILED.
        code == 487 -> CallOutcome.NONE
        code >= 400 -> CallOutcome.FAILED
        else -> CallOutcome.NONE
    }

    fun callNotice(outcome: CallOutcome): String? = outcome.key?.let { ProductText.get(it) }

    /** The registration failure; the desktop also names the SIP code so it can be reported. */
    fun registrationFailure(code: Int?, desktop: Boolean): String {
        val message = ProductText.get("pr_registration_failed")
        return if (desktop && code != null && code > 0) "$message (SIP $code)" else message
    }
}
