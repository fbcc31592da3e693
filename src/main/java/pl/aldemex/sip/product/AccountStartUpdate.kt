package pl.aldemex.sip.product

/** What a start-code link would change on an existing account. */
class AccountStartUpdate(
    val before: ProductAccountEntry,
    val settings: ProductAccountSettings,
    val port: String,
    val changes: List<String>,
) {
    override fun toString(): String = "AccountStartUpdate(redacted)"

    companion object {
        /** Null when the link changes nothing on [entry]. */
        fun preview(entry: ProductAccountEntry, options: AccountStartOptions): AccountStartUpdate? {
            val current = entry.settings
            val settings = options.apply(current, "")
            val port = options.port ?: entry.port
            val changes = buildList {
                if (port != entry.port) add(ProductText.get("pr_start_code_port", port))
                val added = settings.myNumbers.drop(current.myNumbers.size).map { it.number }
                if (added.isNotEmpty()) add(ProductText.get("pr_start_code_numbers", added.joinToString(", ")))
                if (settings.managedPassword != current.managedPassword) add(ProductText.get("pr_start_code_password_mode"))
                if (settings.recordingSignature != current.recordingSignature ||
                    settings.recordingValidUntil != current.recordingValidUntil ||
                    settings.recordingPolicy != current.recordingPolicy
                ) add(ProductText.get("pr_start_code_recording"))
                if (settings.transcriptionAllowed != current.transcriptionAllowed) {
                    add(ProductText.get(if (settings.transcriptionAllowed) "pr_start_code_transcription" else "pr_start_code_no_transcription"))
                }
            }
            return if (changes.isEmpty()) null else AccountStartUpdate(entry, settings, port, changes)
        }
    }
}
