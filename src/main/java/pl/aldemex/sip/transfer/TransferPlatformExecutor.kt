/*
 * Platform side of a transfer: execute reports its result through the complete function, while
 * disconnectLocal returns its outcome directly.
 */
package pl.aldemex.sip.transfer

interface TransferPlatformExecutor {
    fun inventory(): List<PlatformResource>
    fun execute(effect: PlatformEffect, complete: (PlatformOutcome) -> Unit)
    fun disconnectLocal(callback: PlatformCallback): PlatformOutcome
    fun refuseCallback(callback: PlatformCallback)
}
