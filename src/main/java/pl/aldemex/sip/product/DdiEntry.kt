package pl.aldemex.sip.product

/** One of the user's own (DDI) numbers. */
data class DdiEntry(val name: String, val number: String, val confirmed: Boolean = false)
