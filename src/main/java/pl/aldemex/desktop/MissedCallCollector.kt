package pl.aldemex.desktop

import kotlinx.coroutines.flow.FlowCollector

private class MissedCallCollector(
    private val missed: IncomingNotifications,
    private val model: DesktopModel,
) : FlowCollector<List<Any>> {
    /**
     * The value is ignored; the latest missed call is read from the model on each emission.
     */
    override suspend fun emit(value: List<Any>) =
        missed.updateMissed(model.latestMissed, model)
}
