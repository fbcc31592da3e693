package pl.aldemex.sip.product

import pl.aldemex.sip.product.ColleagueAdvertisementPolicy.Action
import pl.aldemex.sip.product.ColleagueAdvertisementPolicy.Change

/**
 * Which accounts are announced. An account is announced while it may be ([ColleagueConfig.canAnnounce]),
 * is among the first [LIMIT] such accounts and a network is present; a changed config or a new network
 * withdraws and announces it again.
 */
class ColleagueAdvertisements {
    private val announced = LinkedHashMap<String, ColleagueConfig>()
    private var epoch: Long? = null

    fun update(configs: List<ColleagueConfig>, networkEpoch: Long?): Iterable<Change> {
        // With no network nothing is wanted, so every announced account is withdrawn.
        val wanted = if (networkEpoch == null) emptyMap() else eligible(configs).associateBy { it.accountId }
        // The epoch starts null, so a first update without a network counts as unchanged.
        val networkChanged = networkEpoch != epoch
        epoch = networkEpoch
        val changes = mutableListOf<Change>()
        // This walks a copy because it removes while iterating. Withdrawals are listed before
        // announcements, so a re-announced account is first taken down.
        announced.entries.toList().forEach { (accountId, config) ->
            if (networkChanged || wanted[accountId] != config) {
                announced.remove(accountId)
                changes += Change(Action.WITHDRAW, accountId, config)
            }
        }
        wanted.forEach { (accountId, config) ->
            if (accountId !in announced) {
                announced[accountId] = config
                changes += Change(Action.ANNOUNCE, accountId, config)
            }
        }
        return changes
    }

    companion object {
        const val LIMIT = 4

        /**
         * Which accounts fit under the limit follows the order of [configs].
         */
        private fun eligible(configs: List<ColleagueConfig>) = configs.filter(ColleagueConfig::canAnnounce).take(LIMIT)

        /** Accounts that may take part but are past the limit. */
        fun overLimit(configs: List<ColleagueConfig>): Collection<String?> =
            configs.filter(ColleagueConfig::canAnnounce).drop(LIMIT).map { it.accountId }
    }
}
