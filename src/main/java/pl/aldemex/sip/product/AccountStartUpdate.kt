/*
 * Previews a start-code link on an existing account by applying its options to a copy of the
 * settings. It then lists a localized line for each aspect that differs: port, added numbers,
 * managed password, recording grant and transcription.
 */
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
            // apply never reads its login argument, so the empty one has no effect.
            val settings = options.apply(current, "")
            // A link without a port keeps the entry's port, so no port line appears.
            val port = options.port ?: entry.port
            val changes = buildList {
                if (port != entry.port) add("${ProductText.get("ac_port")}: $port")
                // apply appends new numbers after the known ones, so with two stored and one new,
                // drop(2) leaves just the new one.
                val added = settings.myNumbers.drop(current.myNumbers.size).map { it.number }
                if (added.isNotEmpty()) add(AccountStartOptions.numbersLine(added))
                if (settings.managedPassword != current.managedPassword) {
                    add("${ProductText.get("pr_password_set_by_your_provider")}: ${ProductText.get(if (settings.managedPassword) "pr_yes" else "pr_no")}")
                }
                // Any change among the three recording fields gives a single line.
                if (settings.recordingSignature != current.recordingSignature ||
                    settings.recordingValidUntil != current.recordingValidUntil ||
                    settings.recordingPolicy != current.recordingPolicy
                ) add(ProductText.get("ac_record_enabled_accounts"))
                if (settings.transcriptionAllowed != current.transcriptionAllowed) {
                    add(
                        if (settings.transcriptionAllowed) "${ProductText.get("desktop_transcription_title")}: ${ProductText.get("pr_yes")}"
                        else ProductText.get("desktop_transcription_admin_disabled"),
                    )
                }
            }
            return if (changes.isEmpty()) null else AccountStartUpdate(entry, settings, port, changes)
        }
    }
}
