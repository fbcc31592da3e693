package pl.aldemex.sip.product

/** Where an account registers. */
data class ProductEndpoint(val server: String, val port: Int, val transport: String)
