/*
 * Decodes fixed-size little-endian binary snapshots into desktop waiting-call and transfer models.
 * Each decoder checks the exact length and reads fields at fixed offsets. It returns null, not an
 * exception, on any out-of-range value, bad flag combination, malformed text or nonzero padding.
 * Waiting calls are tied to an account through the supplied handle map and take their caller
 * details from IncomingIdentityPolicy. Both transfer layouts are 256 bytes behind a magic, version
 * and size header.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets
import pl.aldemex.sip.call.IncomingIdentityPolicy
import pl.aldemex.sip.call.IncomingIdentitySnapshot
import pl.aldemex.sip.call.SipCallerIdPresentation
import pl.aldemex.sip.transfer.TransferOutcome
import pl.aldemex.sip.transfer.TransferPhase
import pl.aldemex.sip.transfer.TransferReason

internal object DesktopNativeSnapshots {
    /**
     * Yields the call only in state 1; states 2 and 3, and any snapshot waitingSnapshot rejects,
     * give null.
     */
    fun waiting(bytes: ByteArray, accounts: Map<Int, String>): DesktopWaitingCall? =
        waitingSnapshot(bytes, accounts)?.takeIf {
            it.state == 1
        }?.call

    /**
     * Reads generation at 0, token at 8, handle at 16, state at 20, promoted call id at 176, and
     * identity from 192 to the end, so the identity block is 576 bytes.
     */
    fun waitingSnapshot(
        bytes: ByteArray,
        accounts: Map<Int, String>,
    ): DesktopWaitingSnapshot? {
        if (bytes.size != 768) return null
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val generation = input.getLong(0)
        val token = input.getLong(8)
        val handle = input.getInt(16)
        val state = input.getInt(20)
        // An unknown handle rejects the snapshot even when every other field is valid.
        val accountId = accounts[handle] ?: return null
        if (generation <= 0L || token <= 0L || state !in 1..3) return null
        val promotedCallId = input.getLong(176)
        // State 3 is only valid together with the id of the call it became.
        if (state == 3 && promotedCallId <= 0L) return null
        // The caller identity block fills the rest of the snapshot and is wiped once decoded.
        val identityBytes =
            bytes.copyOfRange(192, bytes.size)
        // The elvis covers the whole try expression, so a null decode result returns null, and the
        // copy is zeroed whether decoding returns or throws.
        val identity = try {
            IncomingIdentitySnapshot.decode(identityBytes)
        } finally {
            identityBytes.fill(0)
        } ?: return null
        val selected = IncomingIdentityPolicy.select(identity)
        // A withheld presentation keeps the label but reports the number as null.
        val restricted = selected.presentation == SipCallerIdPresentation.WITHHELD
        return DesktopWaitingSnapshot(DesktopWaitingCall(
            generation = generation,
            token = token,
            accountId = accountId,
            caller = selected.label.orEmpty(),
            number = if (restricted) null else selected.number,
            restricted = restricted,
            ddiNumber = identity.toNumber,
        ), state, promotedCallId)
    }

    /**
     * Fields are read in order: phase, outcome and reason at 8, 12 and 16, flags at 20, four longs
     * from 24, progress at 56, target length at 60, target text from 64, and later the child id at
     * 128.
     */
    fun attended(bytes: ByteArray): DesktopAttendedTransfer? {
        if (bytes.size != 256) return null
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Header: magic, layout version and total size.
        if (input.int != 827479107 ||
            input.short.toInt() != 1 ||
            input.short.toInt() != 256
        ) return null
        // Codes are one-based, so 1 maps to the first entry, while 0 or a code past the last entry
        // gives an index that getOrNull rejects.
        val phase = TransferPhase.entries.getOrNull(input.int - 1) ?: return null
        val outcome = TransferOutcome.entries.getOrNull(input.int - 1) ?: return null
        val reason = TransferReason.entries.getOrNull(input.int - 1) ?: return null
        val flags = input.int
        val revision = input.long
        val operation = input.long
        val runtime = input.long
        val parent = input.long
        val progress = input.int
        val targetBytes = input.int
        // Only bits 0x01 to 0x40 may be set, and 0x40 needs phase SUCCEEDED with 0x01 and 0x20
        // clear. For example, flags 0x44 in SUCCEEDED pass, while 0x41 fails.
        if (flags and 0x7f.inv() != 0 ||
            flags and 0x40 != 0 &&
            (phase != TransferPhase.SUCCEEDED ||
                flags and 0x21 != 0) ||
            revision <= 0L || operation <= 0L ||
            runtime <= 0L || parent <= 0L ||
            progress !in 0 until 700 ||
            targetBytes !in 0..64
        ) return null
        val targetStart = 64
        val target = String(
            bytes,
            targetStart,
            targetBytes,
            Charsets.UTF_8,
        )
        // The String constructor replaces malformed UTF-8 with replacement characters, so
        // comparing the re-encoded text with the raw bytes rejects such input.
        if (!target.toByteArray(Charsets.UTF_8).contentEquals(
                bytes.copyOfRange(targetStart, targetStart + targetBytes),
            ) || target.any {
                Character.isISOControl(it) ||
                    Character.getType(it) == Character.FORMAT.toInt()
            }
        ) return null
        // The unused part of the target field and the reserved tail must be zeroed.
        val paddingStart = targetStart + targetBytes
        val paddingEnd = 128
        if ((paddingStart until paddingEnd).any { bytes[it] != 0.toByte() }) return null
        if ((136 until 256).any {
                bytes[it] != 0.toByte()
            }
        ) {
            return null
        }
        // Bit 0x10 requires phase READY, bits 0x01, 0x02 and 0x20, a nonzero child and a non-blank
        // target. For example, flags 0x33 in READY with child 5 pass, but the same flags with
        // child 0 fail.
        val child = input.getLong(128)
        if (child < 0L || flags and 0x10 != 0 &&
            (phase != TransferPhase.READY ||
                flags and 3 != 3 ||
                flags and 0x20 == 0 || child == 0L ||
                target.isBlank())
        ) return null
        // A SUCCEEDED phase must pair with a SUCCEEDED outcome and bit 0x04.
        if (phase == TransferPhase.SUCCEEDED &&
            (outcome != TransferOutcome.SUCCEEDED ||
                flags and 4 == 0)
        ) return null
        return DesktopAttendedTransfer(
            phase,
            outcome,
            reason,
            flags,
            revision,
            operation,
            runtime,
            parent,
            progress,
            target,
            child,
        )
    }

    fun blind(bytes: ByteArray): DesktopBlindTransfer? {
        if (bytes.size != 256) return null
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Header: magic, layout version and total size.
        if (input.getInt(0) != 827479106 ||
            input.getShort(4).toInt() != 1 ||
            input.getShort(6).toInt() != 256
        ) return null
        val rawDirection = input.getInt(8)
        val rawPhase = input.getInt(12)
        val rawReason = input.getInt(16)
        val rawTargetBytes = input.getInt(56)
        val flags = input.getInt(20)
        val detailBytes = input.getInt(60)
        // Lengths are bounded here before any String is built, which keeps both slices inside the
        // array. Bits 0x1, 0x2 and 0x4 need direction 1 in phase 1 or 2, and bit 0x8 needs
        // direction 2 in phase 3, so flags 0x8 with direction 1 fail.
        if (rawDirection !in 1..2 ||
            rawPhase !in 1..5 ||
            rawReason !in 0 until 700 ||
            rawTargetBytes !in 1..64 ||
            detailBytes !in 0..128 ||
            input.getLong(24) <= 0L || input.getLong(32) <= 0L ||
            input.getLong(40) <= 0L || input.getLong(48) <= 0L ||
            flags and 0xf.inv() != 0 ||
            flags and 7 != 0 &&
            (rawDirection != 1 ||
                rawPhase !in 1..2) ||
            flags and 8 != 0 &&
            (rawDirection != 2 ||
                rawPhase != 3)
        ) return null
        // The target follows the same text rules as in attended, but it must be 1 to 64 bytes and
        // not blank.
        val target =
            String(
                bytes,
                64,
                rawTargetBytes,
                Charsets.UTF_8,
            ).takeIf {
                it.toByteArray(Charsets.UTF_8).contentEquals(
                    bytes.copyOfRange(
                        64,
                        64 + rawTargetBytes,
                    ),
                ) && it.none {
                    Character.isISOControl(it) ||
                        Character.getType(it) == Character.FORMAT.toInt()
                } && (64 + rawTargetBytes until
                    64 + 64).all {
                        bytes[it] == 0.toByte()
                    }
            }?.takeIf { it.isNotBlank() }
                ?: return null
        // The detail text is only validated, it is not part of the result.
        String(
            bytes,
            128,
            detailBytes,
            Charsets.UTF_8,
        ).takeIf {
            it.toByteArray(Charsets.UTF_8).contentEquals(
                bytes.copyOfRange(
                    128,
                    128 +
                        detailBytes,
                ),
            ) && it.none {
                Character.isISOControl(it) ||
                    Character.getType(it) == Character.FORMAT.toInt()
            } && (128 +
                detailBytes until
                128 +
                    128).all {
                    bytes[it] == 0.toByte()
                }
        } ?: return null
        // The long at 32 becomes the generation, the long at 40 the call id and the long at 48 the
        // transfer id.
        return DesktopBlindTransfer(
            direction = rawDirection,
            phase = rawPhase,
            code = rawReason,
            callId = input.getLong(40),
            transferId = input.getLong(48),
            target = target,
            generation = input.getLong(32),
        )
    }
}
