package pl.aldemex.sip.product

import java.util.UUID

/** Everything the product keeps about one account beyond its login, server and password. */
data class ProductAccountSettings(
    val accountId: String = UUID.randomUUID().toString(),
    val serviceProfile: ProductServiceProfile = ProductServiceProfile.OTOTELEFON,
    val label: String = "",
    val managedPassword: Boolean = false,
    val presentedName: String = "",
    val internalNumbers: InternalNumbers = InternalNumbers(),
    val myNumbers: List<DdiEntry> = emptyList(),
    val secondCallPolicy: SecondCallPolicy = SecondCallPolicy.BUSY,
    val receivesCalls: Boolean = true,
    val recordingSignature: String? = null,
    val serviceCodeGrant: String? = null,
    val recordingValidUntil: String? = null,
    val recordingPolicy: String? = null,
    val transcriptionAllowed: Boolean = true,
) {
    /** The settings hold the recording grant and the user's numbers, so the text form hides every field. */
    override fun toString(): String = "ProductAccountSettings(redacted)"

    companion object {
        /**
         * The settings after the account moves to [newEndpoint] or [newLogin]. The profile follows the new
         * server; when the server or the login changes, what was proven for the old identity (confirmed
         * numbers and the recording grant bound to the login) is dropped.
         */
        fun forCandidate(
            current: ProductAccountSettings,
            currentEndpoint: ProductEndpoint,
            currentLogin: ByteArray,
            newEndpoint: ProductEndpoint,
            newLogin: ByteArray,
        ): ProductAccountSettings {
            // The profile follows the new server even when the identity is unchanged.
            val profile = ProductServiceProfile.forServer(newEndpoint.server)
            // The server is compared without case and the login byte for byte. Port and transport
            // play no part, so moving the port keeps confirmations.
            val sameIdentity = currentEndpoint.server.equals(newEndpoint.server, ignoreCase = true) &&
                currentLogin.contentEquals(newLogin)
            if (sameIdentity) return current.copy(serviceProfile = profile)
            // Label, directory entries and the presented name carry over. Only proofs tied to the
            // old identity are cleared, including the service-code grant.
            return current.copy(
                serviceProfile = profile,
                internalNumbers = current.internalNumbers.copy(confirmed = false, extensionConfirmed = false),
                myNumbers = current.myNumbers.map { it.copy(confirmed = false) },
                recordingSignature = null,
                serviceCodeGrant = null,
                recordingValidUntil = null,
                recordingPolicy = null,
            )
        }
    }
}
