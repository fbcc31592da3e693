package pl.aldemex.sip.product

import pl.aldemex.sip.call.ProductDialNumberPolicy

/** The blocked numbers and whether callers without a usable number are blocked too. */
data class ProductCallBlocking(
    val numbers: Set<String> = emptySet(),
    val blockUnknown: Boolean = false,
) {
    /** Null when [raw] is not a number or the list is full. */
    fun add(raw: String): ProductCallBlocking? {
        val number = ProductDialNumberPolicy.normalize(raw) ?: return null
        // A number already listed is accepted even when the list is full.
        if (number in numbers) return this
        if (numbers.size >= LIMIT) return null
        return copy(numbers = numbers + number)
    }

    /**
     * Input that does not normalize is removed as typed.
     */
    fun remove(raw: String): ProductCallBlocking =
        copy(numbers = numbers - (ProductDialNumberPolicy.normalize(raw) ?: raw))

    fun blocks(number: String?, restricted: Boolean): Boolean {
        val normalized = ProductDialNumberPolicy.normalize(number)
        if (normalized != null && normalized in numbers) return true
        // Listed numbers are blocked first. Hidden or unusable callers are blocked only with
        // blockUnknown.
        return blockUnknown && (restricted || normalized == null)
    }

    companion object {
        const val LIMIT = 1000
    }
}
