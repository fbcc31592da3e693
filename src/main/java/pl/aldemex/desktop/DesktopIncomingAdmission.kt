package pl.aldemex.desktop

import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.call.SipCallerIdFrame

internal class DesktopIncomingAdmission {
    data class Decision(
        val admit: Boolean = false,
        val requestIdentity: Boolean = false,
        val reject: Boolean = false,
        val reason: String? = null,
    )

    /**
     * Calls are keyed by generation and call id, so a reused id in a new generation counts as a
     * new call.
     */
    private val identities = linkedMapOf<Pair<Long, Long>, SipCallerIdFrame>()
    private val pending = linkedMapOf<Pair<Long, Long>, SipCallFrame>()
    // Calls already rejected or blocked; later updates and caller IDs for them are ignored.
    private val rejected = linkedSetOf<Pair<Long, Long>>()

    fun identity(generation: Long, id: Long): SipCallerIdFrame? = identities[generation to id]

    fun reject(generation: Long, id: Long) {
        val key = generation to id
        pending.remove(key); identities.remove(key)
        rejected += key
        // Oldest keys are evicted first, keeping each map to at most 128 calls.
        while (rejected.size > 128) rejected.remove(rejected.first())
    }

    fun acceptIdentity(identity: SipCallerIdFrame): SipCallFrame? {
        // Failed or busy-rejected caller ID lookups leave the call pending.
        if (!identity.isSuccessful || identity.isBusyRejected) return null
        val key = identity.generation to identity.callId
        if (key in rejected) return null
        identities[key] = identity
        while (identities.size > 128) identities.remove(identities.keys.first())
        // Returns the frame held while waiting, so the caller can run call() again with the
        // identity known.
        return pending.remove(key)
    }

    fun call(
        frame: SipCallFrame,
        accountId: String?,
        policy: DesktopIncomingPolicy,
        otherCall: Boolean,
    ): Decision {
        val key = frame.generation to frame.callId
        // States 8 and 9 mark the call rejected, so a later caller ID for it is dropped.
        if (frame.state in SipCallFrame.STATE_ENDED..SipCallFrame.STATE_FAILED) { reject(frame.generation, frame.callId); return Decision() }
        if (key in rejected) return Decision()
        if (frame.state != SipCallFrame.STATE_INCOMING) return Decision()
        // An unknown account or a line already in a call rejects the new call at once.
        if (accountId == null || otherCall) {
            reject(frame.generation, frame.callId)
            return Decision(reject = true, reason = if (otherCall) "BUSY" else "UNKNOWN_ACCOUNT")
        }
        val identity = identities[key] ?: run {
            // Identity is requested only on the first ringing frame; repeats just replace the
            // pending frame.
            val first = pending.put(key, frame) == null
            while (pending.size > 128) pending.remove(pending.keys.first())
            return Decision(requestIdentity = first)
        }
        // Flag 0x08 counts as a restricted caller even when the identity is not marked restricted.
        // A caller that is not blocked is turned away the same way while do-not-disturb is on.
        val blocked = policy.blocking.blocks(identity.user, identity.restricted || frame.flags and SipCallFrame.FLAG_CALLER_ID_RESTRICTED != 0)
        if (blocked || policy.doNotDisturb) {
            pending.remove(key); rejected += key
            while (rejected.size > 128) rejected.remove(rejected.first())
            return Decision(reject = true, reason = if (blocked) "BLOCKED" else "DND")
        }
        return Decision(admit = true)
    }

    fun reset() { identities.clear(); pending.clear(); rejected.clear() }
}
