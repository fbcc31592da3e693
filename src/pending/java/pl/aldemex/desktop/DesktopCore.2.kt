package pl.aldemex.desktop

import java.util.UUID
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.product.InternalNumberCheck
import pl.aldemex.sip.product.ProductText

/**
 * Terminal frames, state 8 or 9, report a nonzero end reason first, then a nonzero stored result,
 * before falling back to the frame result.
 */
internal fun desktopCallResultCode(frame: SipCallFrame): Int =
    when {
        frame.state in 8..9 &&
            frame.endReason != 0 -> frame.endReason
        frame.state in 8..9 &&
            frame.storedResult != 0 -> frame.storedResult
        else -> frame.result
    }

/**
 * Accepts frames of the current generation that belong to the claimed call,
 * or an outgoing call seen while the dial is in progress and no call is bound.
 * Marks the check terminal when the call ends or the dial command fails.
 */
internal fun InternalNumberCheck.consumeDesktopFrame(
    frame: SipCallFrame,
    inProgress: Boolean,
): Boolean {
    // Frames from any other generation are ignored, so stale events from an earlier check can
    // never bind or end this one.
    if (frame.generation != generation) {
        return false
    }
    // The second clause adopts the first outgoing call (direction 2) that appears while dialing,
    // but only if no call has been bound yet.
    if (ownsCall(frame.generation, frame.callId) ||
        (inProgress && callId == 0L && frame.direction == 2 && frame.hasCall)
    ) {
        bindCall(frame.callId)
        if (frame.state in 8..9) {
            terminal()
        }
        return true
    }
    // A failed dial command carries no call, so it is matched by its request id instead; a zero
    // request id accepts any failed dial.
    if (inProgress && !frame.hasCall && frame.kind == 1 &&
        SipCallFrame.isDialOperation(frame.operation) && frame.result < 0 &&
        (requestId == 0L || frame.requestId == requestId)
    ) {
        terminal()
        return true
    }
    return false
}

internal fun completedDesktopPlatformTransfer(
    current: DesktopCore.State,
    transfer: DesktopAttendedTransfer?,
    generation: Long,
    startedAtMillis: Long,
    now: Long,
): DesktopCore.CallSummary? {
    // Only a platform-completed transfer for this generation and the call currently in progress
    // yields a summary; anything else returns null.
    if (transfer == null || !transfer.platformCompleted || transfer.generation != generation ||
        transfer.callId != current.callId || !current.inCall
    ) {
        return null
    }
    return DesktopCore.CallSummary(
        name = current.caller,
        number = current.incoming,
        startedAtMillis = startedAtMillis,
        durationSeconds = current.connectedAtMillis?.let { connectedAt ->
            ((now - connectedAt) / 1_000L).coerceAtLeast(0L)
        } ?: 0L,
        answered = current.connectedAtMillis != null,
        accountId = current.accountId,
        direction = "TRANSFERRED",
        target = current.callerNumber,
        historyId = current.historyId,
    )
}

internal fun projectDesktopReceiverTransfer(
    current: DesktopCore.State,
    transfer: DesktopBlindTransfer,
    generation: Long,
    startedAtMillis: Long,
    now: Long,
): DesktopReceiverTransferProjection? {
    // Applies only to a phase-3 transfer in direction 2 with a positive id, and returns null once
    // that id has been recorded, so the same transfer is never projected twice.
    if (transfer.direction != 2 || transfer.phase != 3 || transfer.transferId <= 0 ||
        transfer.generation != generation || transfer.callId != current.callId || !current.inCall ||
        current.transferredOperationId == transfer.transferId
    ) {
        return null
    }
    val target = desktopTransferNumber(transfer.target)
    // Control and format characters are dropped and the name is cut to 40 characters; an empty
    // result falls back to the generic caller text.
    val transferredBy = current.caller.filterNot { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }.take(40)
        .ifBlank { ProductText.get("pr_the_caller") }
    return DesktopReceiverTransferProjection(
        state = current.copy(
            displayName = target ?: ProductText.get("pr_unknown_number"),
            incoming = transfer.replacementIncoming,
            updatedAtMillis = now,
            transferNumber = target,
            transferring = false,
            extra = null,
            transferId = transfer.transferId,
            transferredBy = transferredBy,
            token = UUID.randomUUID().toString(),
            changedAtMillis = now,
        ),
        ended = DesktopCore.CallSummary(
            name = current.caller,
            number = current.incoming,
            startedAtMillis = startedAtMillis,
            durationSeconds = current.connectedAtMillis?.let { connectedAt ->
                ((now - connectedAt) / 1_000L).coerceAtLeast(0L)
            } ?: 0L,
            answered = current.connectedAtMillis != null,
            accountId = current.accountId,
            direction = "TRANSFERRED",
            target = current.callerNumber,
            historyId = current.historyId,
        ),
    )
}

/**
 * Plain numbers are normalized directly; otherwise the user part is taken from a sip/sips or tel
 * URI. For example "<sip:123;x@host>" gives "123". Any other scheme returns null.
 */
internal fun desktopTransferNumber(target: String): String? =
    ProductDialNumberPolicy.normalize(target)
        ?: target.trim().removeSurrounding("<", ">").let { uri ->
            when {
                // Angle brackets and surrounding whitespace have already been removed, so a
                // bracketed URI reaches this check too.
                uri.startsWith("sip:", ignoreCase = true) ||
                    uri.startsWith("sips:", ignoreCase = true) ->
                    uri.substringAfter(':').substringBefore('@').substringBefore(';').substringBefore('?')
                uri.startsWith("tel:", ignoreCase = true) ->
                    uri.substringAfter(':').substringBefore(';').substringBefore('?')
                else -> return null
            }.let(ProductDialNumberPolicy::normalize)
        }

/**
 * Accepts only transfer, hold and consult diagnostics of a fixed, known shape
 * and at most 120 characters long.
 */
internal fun safeDesktopTransferDiagnostic(event: String): Boolean =
    if (event.length > 120) {
        false
    } else {
        // Each pattern must match the whole string, so extra fields or free text reject the event.
        event.matches(Regex("BLIND_TRANSFER direction=[0-2] phase=[0-9] code=[0-9]{1,3}")) ||
            event.matches(Regex(
                "BLIND_REFER reject=(LENGTH|URI_SYNTAX|SCHEME|URI_OPTIONS|PORT|HOST|USER|DIALOG_OR_ORIGIN|STATE|HEADERS)",
            )) ||
            event.matches(Regex(
                "HOLD_MUSIC source=(MELODY|SILENCE|CAPTURE) direct=[TN] reason=(DIRECT|NO_RTP|UNCONFIRMED)",
            )) ||
            event.matches(Regex("CONSULT_PLATFORM stage=LOCAL_AUDIO_STOPPED timeout_s=60")) ||
            event.matches(Regex("CONSULT_PLATFORM stage=TIMEOUT_BYE leg=(CONSULT|ORIGINAL) timeout_s=60"))
    }

/**
 * Registration diagnostics are restricted to fixed finite codes/states.  The
 * helper is exact-shape: no nonce, realm, URI, reason text, address, header,
 * transport or account field can pass through it.
 */
internal fun safeDesktopRegistrationDiagnostic(event: String): Boolean =
    event.length < 320 && event.matches(Regex(
        "REGISTER_FAILURE code=-?[0-9]{1,3} prior=[TN] challenges=[0-9]{1,10} credentials=[TN] stale=(T|N|NONE|OTHER) nonce_changed=[TN] algorithm=(NONE|MD5|MD5_SESS|SHA256|SHA256_SESS|SHA512_256|OTHER) qop=(NONE|AUTH|AUTH_INT|BOTH|OTHER) start_step=(REGISTER|CONF|BARESIP_INIT|MODULES|MEDIA|UA_INIT|SIPSESS|BEVENT|UA_ALLOC|ACCOUNT|UA_UPDATE|UA_REGISTER) errno=-?[0-9]{1,10} success_age_ms=(-1|[0-9]{1,19})",
    ))
