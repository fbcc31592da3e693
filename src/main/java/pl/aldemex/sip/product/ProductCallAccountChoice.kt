package pl.aldemex.sip.product

/** Which account places an outgoing call; settings store the constant's name. */
enum class ProductCallAccountChoice {
    DEFAULT_ACCOUNT,
    CALLBACK_ACCOUNT,
    ASK;

    companion object {
        val DEFAULT: ProductCallAccountChoice get() = DEFAULT_ACCOUNT

        /**
         * A null or unknown stored name falls back to DEFAULT_ACCOUNT, so renaming a constant
         * resets stored choices.
         */
        fun fromStored(value: String?): ProductCallAccountChoice = entries.firstOrNull { it.name == value } ?: DEFAULT
    }
}
