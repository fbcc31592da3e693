package pl.aldemex.sip.product

/** A new call note was refused because the limit of notes is reached. */
class CallNoteLimitException : RuntimeException("Call note limit reached")
