package pl.aldemex.sip.product

/** The steps that keep the network announcements in line with the accounts. */
object ColleagueAdvertisementPolicy {
    enum class Action { ANNOUNCE, WITHDRAW }

    /**
     * A WITHDRAW carries the config that was announced, so exactly that announcement is taken
     * down.
     */
    class Change(val action: Action, val accountId: String, val config: ColleagueConfig)
}
