package pl.aldemex.sip.product

/** What a start-code link sets up: the service, the endpoint, the user's numbers and the recording grant. */
class AccountStartOptions(
    val profile: ProductServiceProfile,
    val endpointServer: String,
    val port: String?,
    val accountLabel: String?,
    val managedPassword: Boolean = false,
    val numbers: List<String> = emptyList(),
    val recordingSignature: String? = null,
    val recordingValidUntil: String? = null,
    val recordingPolicy: String? = null,
    val transcriptionAllowed: Boolean? = null,
) {
    /** The link is for [entry] when it names the same service on the same server. */
    fun matches(entry: ProductAccountEntry): Boolean =
        entry.settings.serviceProfile == profile && entry.server.trimEnd('.').equals(endpointServer.trimEnd('.'), ignoreCase = true)

    /**
     * [settings] with what the link carries. The recording grant is copied as it came; it is signed for the
     * link's [login], and RecordingEntitlement checks it against the account's login before it counts.
     */
    fun apply(settings: ProductAccountSettings, login: String): ProductAccountSettings {
        val known = settings.myNumbers.map { InternalNumbers.comparableNumber(it.number) }
        val added = numbers.filter { InternalNumbers.comparableNumber(it) !in known }.map { DdiEntry("", it, false) }
        return MyNumbers.apply(settings, settings.myNumbers + added).copy(
            serviceProfile = profile,
            managedPassword = managedPassword,
            recordingSignature = recordingSignature ?: settings.recordingSignature,
            recordingValidUntil = if (recordingSignature != null) recordingValidUntil else settings.recordingValidUntil,
            recordingPolicy = if (recordingSignature != null) recordingPolicy else settings.recordingPolicy,
            transcriptionAllowed = transcriptionAllowed ?: settings.transcriptionAllowed,
        )
    }

    fun numberSummary(): String? = numbers.takeIf { it.isNotEmpty() }?.let(::numbersLine)

    fun recordingPolicyNotice(): String? = recordingSignature?.let { ProductText.get("ac_record_enabled_accounts") }

    fun transcriptionPolicyNotice(): String? =
        ProductText.get("desktop_transcription_admin_disabled").takeIf { transcriptionAllowed == false }

    override fun toString(): String = "AccountStartOptions(redacted)"

    companion object {
        private val HOST = Regex("""(?=.{1,253}$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\.?""")

        fun validServer(server: String): Boolean = HOST.matches(server)

        internal fun numbersLine(numbers: List<String>): String = "${ProductText.get("desktop_numbers")}: ${numbers.joinToString(", ")}"
    }
}
