/*
 * Turns a raw start-code link into a preview checked against the accounts already configured, and
 * then into a Confirmed result once the user accepts it. preview parses the link and looks for
 * existing entries that have the same normalized login and that the link options match. Such
 * matches lead to an Update, or to Rejected when none of them can be updated; otherwise the
 * account limit and the custom-profile rule decide between Rejected and New. confirmedNew and
 * confirmedUpdate take that preview and return Confirmed, or null when the input no longer holds.
 * Every class here overrides toString with fixed text, so logins and passwords never reach logs.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.AccountStartLink
import pl.aldemex.sip.product.AccountStartUpdate
import pl.aldemex.sip.product.ProductAccountEntry
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductText
import pl.aldemex.sip.recording.RecordingUnlock

public object StartCodeImport {
    /**
     * Pairs an account entry with its login, which preview and confirmedUpdate compare through
     * sameLogin.
     */
    public class Existing(
        public val entry: ProductAccountEntry,
        public val login: String,
    ) {
        override fun toString(): String = "Existing(redacted)"
    }

    public sealed class Preview {
        /**
         * Being final, this keeps New, Update and Rejected from printing their fields.
         */
        final override fun toString(): String = "StartCodePreview(redacted)"
    }

    public class New(
        public val draft: AccountStartLink,
        public val settings: ProductAccountSettings,
        public val server: String,
        public val port: String,
    ) : Preview() {
        /**
         * True when the link carries no password, so confirmedNew must receive it as
         * passwordOverride.
         */
        public val needsPassword: Boolean get() = draft.password.isEmpty()
    }

    public class Update(
        public val draft: AccountStartLink,
        public val updates: List<AccountStartUpdate>,
    ) : Preview()

    public class Rejected(public val message: String) : Preview()

    /**
     * existingId is null for a new account and holds the account id for an update; password is
     * null when an update does not manage the password.
     */
    public class Confirmed(
        public val login: String,
        public val password: String?,
        public val settings: ProductAccountSettings,
        public val server: String,
        public val port: String,
        public val existingId: String?,
    ) { override fun toString(): String = "ConfirmedStartCode(redacted)" }

    public fun preview(raw: String, existing: List<Existing>): Preview {
        // The slash form of the link is rewritten to the form the parser accepts
        val code = if (raw.startsWith("bitcaller://konto/?")) "bitcaller://konto?" + raw.removePrefix("bitcaller://konto/?") else raw
        // A link that does not parse becomes a rejection with the parser's own message.
        val draft = AccountStartLink.parse(code) ?: return Rejected(AccountStartLink.INVALID_MESSAGE)
        // An entry is a candidate only when both the normalized login and the link options match
        // it.
        val candidates = existing.filter {
            it.login.sameLogin(draft.login) &&
                draft.options.matches(it.entry)
        }
        if (candidates.isNotEmpty()) {
            // mapNotNull drops candidates that AccountStartUpdate.preview cannot update; if all
            // are dropped, the import is rejected.
            val updates = candidates.mapNotNull { AccountStartUpdate.preview(it.entry, draft.options) }
            return if (updates.isEmpty()) Rejected(ProductText.get("pr_a_managed_account_can_only_be")) else Update(draft, updates)
        }
        // The limit check runs only after no candidate matched, so updating an existing account is
        // never blocked by the count.
        if (!ProductAccountManagement.canAdd(existing.size)) return Rejected(ProductAccountManagement.LIMIT_MESSAGE)
        if (draft.options.profile == ProductServiceProfile.CUSTOM && !ProductAccountManagement.otherOperatorAllowed(existing.map { it.entry.settings }, null)) {
            return Rejected(ProductAccountManagement.OTHER_OPERATOR_LOCKED)
        }
        // The label comes from suggestedName using the server, the existing names and the link's
        // label; apply then layers the link options and login onto these base settings.
        val settings = ProductAccountSettings(serviceProfile = draft.options.profile, label = ProductAccountManagement.suggestedName(
            draft.options.endpointServer,
            existing.map { it.entry.name },
            draft.options.accountLabel,
        )).let { draft.options.apply(it, draft.login) }
        // The port falls back to "5060" when the link gives none.
        return New(draft, settings, draft.options.endpointServer, draft.options.port ?: "5060")
    }

    public fun confirmedNew(preview: New, passwordOverride: String = ""): Confirmed? {
        // The link's password wins; for example, a link password "" with override "Ab1!" yields
        // "Ab1!".
        val password = preview.draft.password.ifEmpty { passwordOverride }
        // Only printable ASCII without spaces is accepted
        if (password.isEmpty() || password.length > 128 || password.any { it.code !in 33..126 }) return null
        return Confirmed(preview.draft.login, password, preview.settings, preview.server, preview.port, null)
    }

    public fun confirmedUpdate(preview: Update, accountId: String, current: Existing): Confirmed? {
        // The chosen account must be one that preview produced an update for.
        val update = preview.updates.firstOrNull { it.before.accountId == accountId } ?: return null
        // The current entry must still equal the snapshot taken at preview time, so an account
        // edited in between gives null.
        if (current.entry.accountId != accountId || current.entry.settings != update.before.settings ||
            current.entry.server != update.before.server || current.entry.port != update.before.port ||
            !current.login.sameLogin(preview.draft.login)
        ) return null
        // The update is recomputed from the current entry rather than trusting the stored one.
        val verified = AccountStartUpdate.preview(current.entry, preview.draft.options) ?: return null
        // The server is kept from the current entry, while the port and settings come from the
        // recomputed update.
        return Confirmed(
            preview.draft.login,
            preview.draft.password.takeIf { preview.draft.managedPassword },
            verified.settings,
            current.entry.server,
            verified.port,
            accountId,
        )
    }

    /**
     * A login that does not normalize gives null and so false, even when both logins fail to
     * normalize.
     */
    private fun String.sameLogin(other: String): Boolean =
        RecordingUnlock.normalizedLogin(this)?.let { it == RecordingUnlock.normalizedLogin(other) } == true
}
