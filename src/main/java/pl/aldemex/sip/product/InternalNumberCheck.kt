/*
 * Tracks one attempt to confirm an account's city number or extension by waiting for a matching
 * incoming call. The result starts at CHECKING and changes at most once: incomingBusy sets
 * CONFIRMED, while fail, timeout and terminal set FAILED. Calls are matched to the check by
 * generation plus a call id that is bound only once. The longer LATE_INVITE_GUARD_MS window keeps
 * matching calls recognised after the 20-second check has ended.
 */
package pl.aldemex.sip.product

import pl.aldemex.sip.call.IncomingIdentityPolicy
import pl.aldemex.sip.call.IncomingIdentitySnapshot
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.call.SipCallerIdPresentation

class InternalNumberCheck(
    val accountId: String,
    val generation: Long,
    val number: String,
    val startedAt: Long,
    val kind: NumberCheckKind = NumberCheckKind.CITY,
    private val confirmedCity: String? = null,
    val storeAccountId: String? = null,
    val requireDestination: Boolean = false,
    private val expectedCaller: String? = null
) {
    @Volatile var callId = 0L
        private set
    @Volatile var requestId = 0L
    @Volatile var terminalSeen = false
        private set
    @Volatile var result = NumberCheckResult.CHECKING
        private set

    /**
     * Only the first positive id binds, so the call a check owns never changes afterwards.
     */
    @Synchronized
    fun bindCall(id: Long) {
        if (callId == 0L && id > 0) callId = id
    }

    fun ownsCall(runtime: Long, id: Long): Boolean =
        generation == runtime && callId != 0L && callId == id

    /** Ends a still-running check as failed and records that the call has terminated. */
    fun terminal() { fail(); terminalSeen = true }

    @Synchronized
    fun incomingBusy(
        account: String,
        runtime: Long,
        from: String?,
        now: Long,
        toNumber: String? = null
    ): Boolean {
        // Confirms only while CHECKING and within TIMEOUT_MS: a call at startedAt + 19,999 passes,
        // while one at startedAt + 20,000 is rejected. With requireDestination set, the called
        // number must also compare equal to the checked one.
        if (
            result != NumberCheckResult.CHECKING ||
            now < startedAt || now - startedAt >= TIMEOUT_MS ||
            account != accountId || runtime != generation || !matchesFrom(from) ||
            requireDestination &&
            (
                toNumber == null ||
                    InternalNumbers.comparableNumber(number) !=
                    InternalNumbers.comparableNumber(toNumber)
            )
        ) return false
        result = NumberCheckResult.CONFIRMED
        return true
    }

    /**
     * Ignores result and uses the 32-second guard, so a matching call still counts after the check
     * is settled.
     */
    fun guardsIncoming(account: String, runtime: Long, from: String?, now: Long): Boolean =
        account == accountId && runtime == generation && now >= startedAt && now - startedAt < LATE_INVITE_GUARD_MS &&
            matchesFrom(from)

    fun identityUser(identity: IncomingIdentitySnapshot?, restricted: Boolean): String? {
        if (identity == null || restricted) return null
        if (
            IncomingIdentityPolicy.select(identity).presentation ==
                SipCallerIdPresentation.WITHHELD
        ) return null
        val from = identity.candidates[0].user
        // The checked extension replaces the From user only for an extension check whose From is
        // non-empty and not a product dial number, with RPID present and candidate 2's user equal
        // to the extension.
        if (
            kind != NumberCheckKind.EXTENSION ||
            from.isNullOrEmpty() || ProductDialNumberPolicy.normalize(from) != null ||
            !identity.rpidPresent || !InternalNumbers.validExtension(number) ||
            identity.candidates[2].user != number
        ) return from
        return number
    }

    private fun matchesFrom(from: String?): Boolean {
        if (from == null) return false
        if (kind == NumberCheckKind.EXTENSION && !InternalNumbers.validExtension(number)) return false
        if (kind == NumberCheckKind.EXTENSION && InternalNumbers.validExtension(number) &&
            from == number
        ) return true
        // A city check matches its own number or expectedCaller; an extension check matches
        // confirmedCity instead.
        val expected = if (kind == NumberCheckKind.CITY) number else confirmedCity
        val canonical = InternalNumbers.comparableNumber(expected) ?: return false
        return canonical == InternalNumbers.comparableNumber(from) ||
            kind == NumberCheckKind.CITY && expectedCaller != null &&
            InternalNumbers.comparableNumber(expectedCaller) ==
            InternalNumbers.comparableNumber(from)
    }
    fun guardActive(runtime: Long, now: Long): Boolean =
        runtime == generation && now >= startedAt && now - startedAt < LATE_INVITE_GUARD_MS
    /**
     * Never overwrites CONFIRMED, so a later terminal or timeout leaves a confirmed check intact.
     */
    @Synchronized
    fun fail() { if (result == NumberCheckResult.CHECKING) result = NumberCheckResult.FAILED }
    @Synchronized
    fun timeout(now: Long) { if (now - startedAt >= TIMEOUT_MS) fail() }

    companion object {
        const val TIMEOUT_MS = 20_000L
        const val LATE_INVITE_GUARD_MS = 32_000L
    }
}
