/*
 * Pairs the next core state with the summary of the completed call.
 */
package pl.aldemex.desktop

data class DesktopReceiverTransferProjection(
    val next: DesktopCore.State,
    val completed: DesktopCore.CallSummary,
)
