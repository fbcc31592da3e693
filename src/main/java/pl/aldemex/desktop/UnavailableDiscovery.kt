/*
 * Reports discovery state without finding anyone: update and stopBrowse emit an empty
 * DesktopDiscoveryState, and browse emits a searching state for the given account.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.ColleagueConfig

public class UnavailableDiscovery(private val changed: (DesktopDiscoveryState) -> Unit) : DiscoveryPlatform {
    private var closed = false
    override fun update(values: List<ColleagueConfig>) = if (!closed) changed(DesktopDiscoveryState()) else Unit
    override fun browse(accountId: String?) = if (!closed) changed(DesktopDiscoveryState(searching = true, accountId = accountId)) else Unit
    override fun stopBrowse() = if (!closed) changed(DesktopDiscoveryState()) else Unit
    /**
     * After close, every call is ignored and the callback never fires again.
     */
    override fun close() { closed = true }
}
