/*
 * Immutable snapshot of peer discovery: the directory entries found, plus status flags and an
 * optional account id, defaulting to an idle state with nothing found.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.InternalDirectoryEntry

data class DesktopDiscoveryState(
        val peers: List<InternalDirectoryEntry> = emptyList(),
        val searching: Boolean = false,
        val available: Boolean = false,
        val failed: Boolean = false,
        val accountId: String? = null,
        val advertisingLimited: Boolean = false,
        val lastScanFound: Boolean = false,
) {
        /**
         * Prints only the peer count and two flags, so entry contents and the account id never
         * appear in the text.
         */
        override fun toString(): String =
                "DesktopDiscoveryState(count=${peers.size}, searching=$searching, failed=$failed)"
}
