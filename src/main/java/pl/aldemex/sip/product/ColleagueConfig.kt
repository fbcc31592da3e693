package pl.aldemex.sip.product

/** What one account shows of itself to colleagues on the local network, and whether it looks for them. */
data class ColleagueConfig(
    val server: String = "",
    val login: String = "",
    val profile: ProductServiceProfile = ProductServiceProfile.OTOTELEFON,
    val enabled: Boolean = false,
    val extensionConfirmed: Boolean = false,
    val visibleToColleagues: Boolean = true,
    val extension: String = "",
    val presentedName: String = "",
    val accountId: String = "",
) {
    /** Only an account whose extension is switched on and confirmed takes part. */
    fun canBrowse(): Boolean =
        accountId.isNotEmpty() && enabled && extensionConfirmed && InternalNumbers.validExtension(extension)

    /**
     * An account hidden from colleagues still browses for them but is not announced.
     */
    fun canAnnounce(): Boolean = canBrowse() && visibleToColleagues

    fun entry(): InternalDirectoryEntry = InternalDirectoryEntry(presentedName, extension)

    /**
     * Keeps the login, numbers and names out of logs.
     */
    override fun toString(): String = "ColleagueConfig(redacted)"
}
