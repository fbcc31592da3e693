package pl.aldemex.sip.recording

import java.security.PublicKey
import java.security.Signature
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64

/** Whether an account may record calls, decided on the operator's signed recording grant. */
class RecordingEntitlement private constructor(val available: Boolean) {
    /** Transcription needs recording and the administrator's consent. */
    fun transcriptionAvailable(allowedByAdmin: Boolean): Boolean = available && allowedByAdmin

    companion object {
        /**
         * One shared refused instance; every failed check returns it.
         */
        private val REFUSED = RecordingEntitlement(false)

        /**
         * The operator's grant-signing key (Ed25519). The key is not part of this source tree, so no grant
         * can be verified and every grant is refused.
         */
        private val OPERATOR_KEY: PublicKey? = null

        /**
         * A grant counts for an operator account on the operator's server when [signature] verifies over
         * the normalized login, [validUntil] and [policy], [validUntil] has not passed at [nowEpochMs], and
         * the policy admits the account (`all`, or `managed` for accounts whose password the provider
         * keeps). A service-code unlock or a local trial is no grant on the desktop: either refuses.
         */
        fun resolve(
            login: String,
            operatorAccount: Boolean,
            signature: String?,
            validUntil: String?,
            serviceCodeUnlock: Boolean,
            nowEpochMs: Long,
            managedPassword: Boolean,
            policy: String?,
            localTrial: Boolean,
        ): RecordingEntitlement {
            // The cheap checks run first; the signature is verified last, only when everything
            // else already admits the account.
            if (!operatorAccount || serviceCodeUnlock || localTrial) return REFUSED
            val normalized = RecordingUnlock.normalizedLogin(login) ?: return REFUSED
            if (signature == null || validUntil == null || policy == null) return REFUSED
            // A full instant expires at that moment; a bare date stays valid through that whole
            // UTC day, until midnight UTC at its end.
            val expiry = expiry(validUntil) ?: return REFUSED
            // Expiry is exclusive: at exactly the expiry millisecond the grant is refused.
            if (nowEpochMs >= expiry) return REFUSED
            if (policy != "all" && !(policy == "managed" && managedPassword)) return REFUSED
            // The signed text joins the normalized login, the raw validUntil string and the policy
            // with newlines; any change in that form breaks every grant.
            if (!verified("$normalized\n$validUntil\n$policy", signature)) return REFUSED
            return RecordingEntitlement(true)
        }

        private fun expiry(value: String): Long? =
            runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
                ?: runCatching { LocalDate.parse(value).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()

        private fun verified(message: String, signature: String): Boolean {
            val key = OPERATOR_KEY ?: return false
            return runCatching {
                Signature.getInstance("Ed25519").run {
                    initVerify(key)
                    update(message.toByteArray(Charsets.UTF_8))
                    // Grant signatures are URL-safe Base64; bad encoding and a failed verify both
                    // count as not verified.
                    verify(Base64.getUrlDecoder().decode(signature))
                }
            }.getOrDefault(false)
        }
    }
}
