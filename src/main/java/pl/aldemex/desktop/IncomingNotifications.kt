/*
 * Closable receiver of model updates, plus an optional missed history entry alongside the model.
 */
package pl.aldemex.desktop

internal interface IncomingNotifications : AutoCloseable {
    fun update(model: DesktopModel)

    fun updateMissed(entry: DesktopHistoryEntry?, model: DesktopModel)
}
