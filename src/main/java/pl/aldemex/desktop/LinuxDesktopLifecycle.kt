/*
 * Lifecycle events for Linux, where resumed always reports false.
 */
package pl.aldemex.desktop

internal class LinuxDesktopLifecycle :
    LifecycleEvents {

    override fun resumed() = false
}
