package pl.aldemex.desktop

import androidx.compose.runtime.DisposableEffectResult

private class NotificationsDisposable(
    private val notification: IncomingNotifications,
    private val missed: IncomingNotifications,
) : DisposableEffectResult {
    /**
     * Both notifiers are closed together when the effect leaves composition.
     */
    override fun dispose() {
        notification.close()
        missed.close()
    }
}
