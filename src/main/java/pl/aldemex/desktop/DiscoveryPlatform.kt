package pl.aldemex.desktop

import pl.aldemex.sip.product.ColleagueConfig

/** A desktop-platform discovery adapter. */
interface DiscoveryPlatform : AutoCloseable {
    /** Updates the advertised colleague configurations. */
    fun update(values: List<ColleagueConfig>)

    /** Starts browsing for the given account. */
    fun browse(accountId: String?)

    /** Stops the active browse. */
    fun stopBrowse()
}
