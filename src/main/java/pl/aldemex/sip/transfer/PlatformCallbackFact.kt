/*
 * Pairs a platform callback with its outcome; toString shows only kind and outcome.
 */
package pl.aldemex.sip.transfer

data class PlatformCallbackFact(val callback: PlatformCallback, val outcome: PlatformOutcome) {
    override fun toString(): String = "PlatformCallbackFact(kind=${callback.kind}, outcome=$outcome)"
}
