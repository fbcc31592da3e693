/*
 * Tracks waiting calls by generation and token: observe records the first time each is seen, and
 * complete turns a call into one summary unless promoted or an earlier complete already claimed
 * it. Both collections keep at most 128 keys, evicting the oldest.
 */
package pl.aldemex.desktop

internal class DesktopWaitingHistory {
    private val seen = LinkedHashMap<Pair<Long, Long>, Long>()
    private val completed = LinkedHashSet<Pair<Long, Long>>()

    fun observe(call: DesktopWaitingCall, now: Long) {
        seen.putIfAbsent(call.generation to call.token, now)
        while (seen.size > 128) seen.remove(seen.keys.first())
    }

    fun promoted(call: DesktopWaitingCall) {
        remember(call.generation to call.token)
    }

    private fun remember(key: Pair<Long, Long>): Boolean {
        val fresh = completed.add(key)
        while (completed.size > 128) {
            completed.remove(completed.first())
        }
        return fresh
    }

    fun complete(call: DesktopWaitingCall, reason: String, now: Long): DesktopCore.CallSummary? {
        val key = call.generation to call.token
        // A second complete, or one after promoted, returns null.
        if (!remember(key)) return null
        val startedAt = seen.remove(key)
        return DesktopCore.CallSummary(
            call.caller, true, startedAt ?: now, 0L, false, call.accountId, reason,
            call.number.takeUnless { call.restricted }
        )
    }
}
