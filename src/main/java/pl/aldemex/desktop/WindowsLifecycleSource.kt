/*
 * Contract for a source that starts, stops and reports a revision.
 */
package pl.aldemex.desktop

internal interface WindowsLifecycleSource {
    fun start(): Boolean
    fun revision(): Long
    fun stop()
}
