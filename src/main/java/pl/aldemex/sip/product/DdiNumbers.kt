package pl.aldemex.sip.product

/** Names which of the user's own numbers an incoming call was dialled to. */
object DdiNumbers {
    fun destination(profile: ProductServiceProfile, myNumbers: List<DdiEntry>, ddiNumber: String?): String? {
        // Only the operator's own profile names the dialled number.
        if (profile != ProductServiceProfile.OTOTELEFON) return null
        val dialled = InternalNumbers.comparableNumber(ddiNumber) ?: return null
        // Both sides are compared in national form, so "+48123456789" matches "123456789". A blank
        // name falls back to the number.
        val entry = myNumbers.firstOrNull { InternalNumbers.comparableNumber(it.number) == dialled } ?: return null
        return entry.name.ifBlank { entry.number }
    }
}
