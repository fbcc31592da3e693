package pl.aldemex.sip.product

/** The colleagues currently seen, by DNS-SD service. */
class ColleaguePeers {
    /**
     * Insertion order is kept; setting a known service again keeps its place. When two services
     * show one extension, entries keeps the first-inserted one.
     */
    private val peers = LinkedHashMap<String, ColleagueProtocol.Peer>()

    operator fun set(service: String, peer: ColleagueProtocol.Peer) {
        peers[service] = peer
    }

    fun remove(service: String) {
        peers.remove(service)
    }

    fun clear() = peers.clear()

    /** One entry per extension, in extension order. */
    fun entries(): List<InternalDirectoryEntry> =
        peers.values.map { it.entry }.distinctBy { it.number }.sortedBy { it.number }
}
