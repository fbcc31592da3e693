/*
 * Builds a support email draft describing the desktop phone's settings, accounts, recent calls and
 * diagnostic events, and opens it in the system mail client. draft collects personal values from
 * accounts, history and extra identities and redacts them from the user's description. It then
 * assembles a localized report through DesktopText keys, limited to a 30-minute window ending at
 * the diagnostics timestamp, and redacts the whole body once more. The private helpers turn
 * booleans, numeric registration states and parsed event log lines into localized text. openDraft
 * accepts only drafts addressed to one of the two support recipients and hands the draft's URI to
 * the injected mail opener.
 */
package pl.aldemex.desktop

import java.awt.Desktop
import java.net.URI
import java.time.Instant
import pl.aldemex.sip.product.ProductCallAccountChoice
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductSkin
import pl.aldemex.sip.product.ReportPrivacy
import pl.aldemex.sip.product.SecondCallPolicy

/**
 * openMail can be injected; by default it asks java.awt.Desktop to open the system mail client
 * composing a message for the given URI.
 */
class DesktopSupport(
    private val openMail: (URI) -> Unit = { Desktop.getDesktop().mail(it) },
) {
    // Builds the draft without opening anything; language selects both the text catalogue and the
    // recipient. With empty accounts no per-account lines are written, and with empty history only
    // the pr_report_14 line follows the history header.
    fun draft(
        language: String,
        description: String,
        accounts: List<DesktopAccount> = emptyList(),
        history: List<DesktopHistoryEntry> = emptyList(),
        diagnostics: DesktopSupportDiagnostics = DesktopSupportDiagnostics(),
        extraIdentities: Collection<String> = emptyList(),
    ): DesktopSupportDraft {
        // Only the part before the first hyphen is compared, ignoring case: "pl-PL" and "PL" count
        // as Polish, "en-US" does not; a tag without a hyphen is compared whole.
        val polish = language.substringBefore('-').equals("pl", ignoreCase = true)
        val text = DesktopText.forLanguage(language)
        // Personal values that must be hidden in the user's description.
        val identities = buildList {
            addAll(extraIdentities)
            accounts.forEach { account ->
                add(account.login); add(account.server)
                add(account.settings.presentedName)
                add(account.settings.internalNumbers.extension)
                add(account.settings.internalNumbers.cityNumber)
                account.settings.internalNumbers.directory.forEach { entry ->
                    add(entry.name)
                    add(entry.number)
                }
                account.settings.myNumbers.forEach { number -> add(number.number) }
            }
            history.forEach { entry -> add(entry.peer) }
        }
        // The description is cut to its first 6000 characters before redaction, so text past that
        // limit never reaches the report.
        val redactedDescription = ReportPrivacy.redact(description.take(6000), identities)
        val settings = diagnostics.settings
        val now = diagnostics.nowMillis
        // The report covers the last 30 minutes.
        val since = now - 30 * 60 * 1000L
        // Report order: description, app and system details, global settings, per-account lines,
        // remaining settings, recent calls, then diagnostic events.
        val report = buildString {
            appendLine(text.get("pr_report_description").trim())
            appendLine(redactedDescription)
            appendLine()
            appendLine("DeskPhone ${DesktopRelease.version}")
            // Any platform other than WindowsDesktopPlatform is reported as Linux.
            val operatingSystem = if (DesktopPlatforms.current is WindowsDesktopPlatform) "Windows" else "Linux"
            // os.arch spellings are normalized: "amd64" and "x86_64" both print as x86_64, "arm64"
            // and "aarch64" as arm64, and anything else, such as "x86", prints the unknown text.
            val architecture = when (System.getProperty("os.arch")) {
                "x86_64", "amd64" -> "x86_64"
                "aarch64", "arm64" -> "arm64"
                else -> text.get("desktop_support_unknown")
            }
            appendField(text, "desktop_support_system", "$operatingSystem / $architecture")
            // The when covers every ProductSkin value with no else branch, so adding a skin fails
            // compilation until a label key is added here; the same holds for
            // ProductCallAccountChoice below.
            appendField(text, "ac_appearance", text.get(when (settings.skin) {
                ProductSkin.CLASSIC -> "ca_classic"
                ProductSkin.NOC -> "ca_night"
                ProductSkin.GRANAT -> "ca_navy"
                ProductSkin.PAPIER -> "ca_paper"
                ProductSkin.POMARANCZ -> "ca_orange"
            }))
            appendLine(text.get("pr_report_6", text.get(when (settings.callAccountChoice) {
                ProductCallAccountChoice.DEFAULT_ACCOUNT -> "pr_always_use_the_default_account"
                ProductCallAccountChoice.CALLBACK_ACCOUNT -> "pr_default_account_call_back_from_the"
                ProductCallAccountChoice.ASK -> "pr_always_ask"
            })))
            appendField(text, "ac_do_not_disturb", yesNo(text, settings.doNotDisturb))
            appendField(text, "ac_autostart", yesNo(text, diagnostics.autostart))
            val registration = when {
                diagnostics.registered -> "pr_account_registered"
                else -> "pr_not_registered"
            }
            appendField(text, "ca_registration", text.get(registration))
            appendField(text, "ca_call", yesNo(text, diagnostics.inCall))
            // audioDevicesRead is nullable, giving three outcomes: true, false, or null for a
            // query that was not made.
            appendField(text, "desktop_support_audio_query", text.get(when (diagnostics.audioDevicesRead) {
                true -> "desktop_support_ok"
                false -> "desktop_support_failed"
                null -> "desktop_support_not_checked"
            }))
            appendLine(text.get("desktop_support_audio_note"))
            // The count comes from diagnostics, not from accounts.size, and is clamped to 0..10;
            // the per-account lines below likewise stop after the first ten accounts.
            appendLine(text.get("pr_report_10", diagnostics.accountCount.coerceIn(0, 10)))
            accounts.take(10).forEachIndexed { index, account ->
                val status = diagnostics.registrations[account.id]
                val service = text.get(if (account.profile == ProductServiceProfile.OTOTELEFON) {
                    "pr_ototelefon"
                } else {
                    "pr_other_provider"
                })
                appendLine("${text.get("ca_account")} ${index + 1}: ${text.get("ca_service", service)}")
                appendField(text, "ca_registration", registrationCategory(status, text))
                appendField(text, "ac_receives_calls", yesNo(text, account.settings.receivesCalls))
                // Only an effective policy of NOTIFY prints the notify text; every other policy
                // prints busy.
                val soft = account.settings.secondCallPolicy.effective() == SecondCallPolicy.NOTIFY
                appendLine(text.get("pr_report_7", text.get(if (soft) "ca_notify" else "ca_busy")))
                appendField(text, "pr_password_set_by_your_provider", yesNo(text, account.managedPassword))
                appendField(text, "ac_extensions", yesNo(text, account.settings.internalNumbers.enabled))
                appendField(text, "desktop_lan_visible", yesNo(text, account.settings.internalNumbers.visibleToColleagues))
            }
            appendField(text, "ac_block_unknown", yesNo(text, settings.blocking.blockUnknown))
            appendField(text, "desktop_support_blocked_count", settings.blocking.numbers.size)
            appendField(text, "ac_record_enabled_accounts", yesNo(text, settings.automaticRecording))
            appendField(text, "desktop_support_retention_days", settings.retentionDays)
            appendField(text, "desktop_echo_cancellation", yesNo(text, settings.echoCancellation))
            // fontScale is clamped to 0.8..2, scaled to percent and truncated: 1.25 prints 125%,
            // 3.0 prints 200%.
            appendField(text, "desktop_font_size", "${(settings.fontScale.coerceIn(0.8f, 2f) * 100).toInt()}%")
            // Ring volume outside 0..100 is clamped, so 150 prints 100%.
            appendField(text, "desktop_ring_volume", "${settings.ringVolume.coerceIn(0, 100)}%")
            // Device names never enter the report: an empty name or "default" prints the
            // default-device text, and any other name prints the custom-device text.
            listOf(
                "desktop_audio_input" to settings.inputDevice,
                "desktop_audio_output" to settings.outputDevice,
                "desktop_ring_device" to settings.ringDevice,
            ).forEach { (label, device) ->
                appendField(
                    text,
                    label,
                    text.get(
                        if (device.isEmpty() || device == "default") {
                            "desktop_audio_default"
                        } else {
                            "desktop_support_custom_device"
                        },
                    ),
                )
            }
            appendLine()
            appendLine(text.get("pr_report_range", text.get("pr_report_1")).trim())
            appendLine(text.get("pr_report_history").trim())
            // Entries are filtered to the inclusive window and then the first 20 in list order are
            // kept, so which calls appear depends on how history is ordered.
            val recent = history.filter { it.startedAtMillis in since..now }.take(20)
            if (recent.isEmpty()) appendLine(text.get("pr_report_14"))
            recent.forEach { entry ->
                appendLine(text.get("pr_direction_s", text.get(
                    if (entry.direction == DesktopCallDirection.INCOMING) "ac_incoming" else "ac_outgoing",
                )))
                val status = when (entry.outcome) {
                    DesktopCallOutcome.ANSWERED -> if (entry.direction == DesktopCallDirection.INCOMING) {
                        "pr_incoming_answered"
                    } else {
                        "pr_outgoing_answered"
                    }
                    DesktopCallOutcome.MISSED -> "pr_missed"
                    DesktopCallOutcome.REJECTED -> if (entry.direction == DesktopCallDirection.INCOMING) {
                        "pr_incoming_rejected"
                    } else {
                        "pr_outgoing_rejected"
                    }
                    DesktopCallOutcome.FAILED -> "ca_call_failed"
                    DesktopCallOutcome.BLOCKED -> "pr_blocked"
                    DesktopCallOutcome.DO_NOT_DISTURB -> "pr_do_not_disturb"
                }
                // Duration is clamped to 0..86,400 seconds, so a negative value prints 0 and
                // 90,000 prints 86,400.
                appendLine(text.get("pr_report_15", text.get(status), entry.durationSeconds.coerceIn(0L, 86_400L)))
                appendField(text, "desktop_support_city_route", yesNo(text, entry.cityRoute))
            }
            appendLine()
            appendLine(text.get("pr_report_17", yesNo(text, settings.diagnosticLog)))
            // 80 matches the takeLast(80) limit in reportEvents.
            appendLine(text.get("pr_report_18", 80))
            val events = reportEvents(diagnostics.events, since, now, text)
            if (events.isEmpty()) appendLine(text.get("pr_report_19"))
            events.forEach { appendLine(it) }
        }
        val subject = text.get("ac_report_email_subject")
        // The assembled body passes through ReportPrivacy.redact again; for any non-Polish
        // language the ReportPrivacy.MARKER text in it is replaced by "[redacted]", while Polish
        // drafts keep the marker.
        return DesktopSupportDraft(
            recipient = if (polish) POLISH_SUPPORT_EMAIL else ENGLISH_SUPPORT_EMAIL,
            subject = subject,
            body = ReportPrivacy.redact(report).let { if (polish) it else it.replace(ReportPrivacy.MARKER, "[redacted]") },
        )
    }

    // The value is inserted by string templating, so numbers print as they are and a null value
    // prints as "null".
    private fun StringBuilder.appendField(text: DesktopText, key: String, value: Any?) {
        appendLine("${text.get(key)}: $value")
    }

    private fun yesNo(text: DesktopText, value: Boolean): String {
        return text.get(if (value) "pr_yes" else "pr_no")
    }

    // Maps the numeric state to a text key: 3 registered, 0 or 1 not registered, 2 registering, 5
    // disconnecting; state 4 gives the auth-failed text for codes 401, 403 and 407 and the general
    // registration error otherwise. A null status or any other state gives the unknown text.
    private fun registrationCategory(status: DesktopAccountStatus?, text: DesktopText): String {
        val key = when (status?.state) {
            3 -> "pr_account_registered"
            0, 1 -> "pr_not_registered"
            2 -> "ca_registering_296"
            5 -> "desktop_support_disconnecting"
            4 -> when (status?.code) {
                401, 403, 407 -> "desktop_support_auth_failed"
                else -> "ca_registration_error"
            }
            else -> "desktop_support_unknown"
        }
        return text.get(key)
    }

    // Reads the event log line by line; a line must match the whole pattern, with a timestamp
    // token without spaces and single-digit runtime, call and hold fields, the hold field allowing
    // a minus sign, or it is dropped. Of the lines that survive, only the last 80 are returned.
    private fun reportEvents(events: String, since: Long, until: Long, text: DesktopText): List<String> =
        events.lineSequence()
            .mapNotNull { line ->
                val match = Regex(
                    "([^ ]+) runtime=([0-9]) call=([0-9]) hold=(-?[0-9]) error=(true|false)",
                ).matchEntire(line) ?: return@mapNotNull null
                // A timestamp that Instant.parse rejects drops the line instead of failing the
                // whole report.
                val time = runCatching { Instant.parse(match.groupValues[1]).toEpochMilli() }
                    .getOrElse { return@mapNotNull null }
                // Lines outside the inclusive since..until window are skipped.
                if (time !in since..until) return@mapNotNull null
                val runtime = text.get(when (match.groupValues[2].toInt()) {
                    0 -> "desktop_support_idle"
                    1 -> "ca_registering_296"
                    2 -> "desktop_support_ready"
                    3 -> "desktop_support_disconnecting"
                    4 -> "ca_error"
                    else -> "desktop_support_unknown"
                })
                val call = text.get(when (match.groupValues[3].toInt()) {
                    0 -> "desktop_support_idle"
                    1 -> "pr_incoming_call"
                    // Call states 2 through 5 all print the calling text; digits with no branch
                    // print unknown.
                    2, 3, 4, 5 -> "ca_calling"
                    6 -> "pr_call_in_progress"
                    7 -> "desktop_support_disconnecting"
                    8 -> "ca_call_ended"
                    9 -> "ca_call_failed"
                    else -> "desktop_support_unknown"
                })
                // A negative hold such as -1 matches the pattern but falls to the unknown text; 1
                // and 3 both print yes.
                val hold = text.get(when (match.groupValues[4].toInt()) {
                    0 -> "pr_no"
                    1, 3 -> "pr_yes"
                    2 -> "ca_changing_hold_status"
                    else -> "desktop_support_unknown"
                })
                // The regex admits only true or false here. Each resulting line starts with whole
                // seconds since the window start, rounded down: an event 90,500 ms after since
                // prints "+90 s".
                val error = text.get(if (match.groupValues[5] == "true") "pr_yes" else "pr_no")
                "+${(time - since) / 1000} s ${text.get("desktop_support_runtime")}: $runtime; " +
                    "${text.get("ca_call")}: $call; ${text.get("ca_call_on_hold")}: $hold; " +
                    "${text.get("ca_error")}: $error"
            }
            .toList()
            .takeLast(80)

    fun openDraft(draft: DesktopSupportDraft) {
        // A draft whose recipient is not one of the two support addresses fails with
        // IllegalArgumentException before openMail is called.
        require(draft.recipient in setOf(POLISH_SUPPORT_EMAIL, ENGLISH_SUPPORT_EMAIL))
        try {
            openMail(draft.uri)
        } catch (error: Exception) {
            // Any exception from openMail, including one from the default Desktop call, is
            // rethrown as IllegalStateException with a fixed message.
            throw IllegalStateException("Could not open email draft")
        }
    }

    // The two recipient addresses: draft picks the Polish one for Polish languages, and openDraft
    // accepts only these two.
    companion object {
        private const val POLISH_SUPPORT_EMAIL = "reports-pl@helpdesk.example"
        private const val ENGLISH_SUPPORT_EMAIL = "support@helpdesk.example"
    }
}
