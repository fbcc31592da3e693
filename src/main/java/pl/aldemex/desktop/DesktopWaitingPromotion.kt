/*
 * Holds one requested waiting call and decides, from the latest snapshot and the current call
 * state, when its promoted call can be answered. answerTarget drops the request on any identity
 * mismatch or state 2, and waits while the snapshot is not yet state 3 naming the current call.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.call.SipCallFrame

internal class DesktopWaitingPromotion {
    private var target: DesktopWaitingCall? = null

    val pending: Boolean get() = target != null

    fun begin(waiting: DesktopWaitingCall) { target = waiting }

    fun reset() { target = null }

    fun answerTarget(
        snapshot: DesktopWaitingSnapshot?, generation: Long, current: DesktopCore.State
    ): Long? {
        val requested = target ?: return null
        if (snapshot == null || requested.generation != generation ||
            snapshot.call.generation != requested.generation ||
            snapshot.call.token != requested.token || snapshot.call.accountId != requested.accountId ||
            snapshot.state == 2
        ) {
            reset()
            return null
        }
        if (snapshot.state != 3 || snapshot.promotedCallId <= 0L ||
            current.callId != snapshot.promotedCallId
        ) return null
        // The request is cleared before the check below, so an unsuitable current call also ends
        // it.
        reset()
        return snapshot.promotedCallId.takeIf {
            current.callState == SipCallFrame.STATE_INCOMING && current.incoming &&
                current.accountId == requested.accountId
        }
    }
}
