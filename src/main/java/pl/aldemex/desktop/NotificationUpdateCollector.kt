package pl.aldemex.desktop

import kotlinx.coroutines.flow.FlowCollector

private class NotificationUpdateCollector(
    private val notification: IncomingNotifications,
    private val model: DesktopModel,
) : FlowCollector<List<Any>> {
    /**
     * The emitted values only signal change; the notification reads the model itself.
     */
    override suspend fun emit(value: List<Any>) = notification.update(model)
}
