/*
 * Reports whether a resume occurred; close does nothing by default.
 */
package pl.aldemex.desktop

internal interface LifecycleEvents : AutoCloseable {
    fun resumed(): Boolean

    override fun close() = Unit
}
