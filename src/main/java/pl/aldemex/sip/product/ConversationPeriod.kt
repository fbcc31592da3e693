package pl.aldemex.sip.product

/** The time range the history and recordings screens show. */
enum class ConversationPeriod {
    ALL,
}
