/*
 * Pairs a waiting call with its state number and promoted call id.
 */
package pl.aldemex.desktop

internal data class DesktopWaitingSnapshot(
    val call: DesktopWaitingCall,
    val state: Int,
    val promotedCallId: Long
)
