package pl.aldemex.sip.product

/** The colour schemes; settings store the constant's name. */
enum class ProductSkin {
    CLASSIC,
    GRANAT,
    NOC,
    PAPIER,
    POMARANCZ;

    companion object {
        /**
         * An unknown or renamed stored name yields null, not an exception.
         */
        fun fromStored(value: String): ProductSkin? = entries.firstOrNull { it.name == value }
    }
}
