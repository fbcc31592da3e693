package pl.aldemex.sip.product

/** A colleague reachable on an internal extension. */
data class InternalDirectoryEntry(val name: String, val number: String)
