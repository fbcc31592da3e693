/*
 * Contract for a tray implementation driven by WindowsTray.
 */
package pl.aldemex.desktop

internal interface WindowsTrayBackend {
    fun install(action: (String) -> Unit): Boolean
    fun update(labels: WindowsTrayLabels)
    fun close()
}
