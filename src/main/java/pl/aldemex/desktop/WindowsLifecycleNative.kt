/*
 * JNI-backed lifecycle source whose three members are implemented natively.
 */
package pl.aldemex.desktop

internal object WindowsLifecycleNative : WindowsLifecycleSource {
    external override fun start(): Boolean
    external override fun revision(): Long
    external override fun stop()
}
