/*
 * Immutable blind-transfer state; phases 1 and 2 count as in progress, and toString leaves out
 * target and ids.
 */
package pl.aldemex.desktop

data class DesktopBlindTransfer(
    val direction: Int,
    val phase: Int,
    val code: Int,
    val generation: Long,
    val callId: Long,
    val target: String,
    val transferId: Long = 0,
    val replacementIncoming: Boolean = false,
) {
    val inProgress get() = phase in 1..2
    override fun toString() = "DesktopBlindTransfer(direction=$direction, phase=$phase)"
}
