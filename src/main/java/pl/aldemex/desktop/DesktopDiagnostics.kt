/*
 * Records account registration changes and runtime/call status changes as timestamped rows in log
 * files under root, and reads them back as filtered, redacted text. record compares two
 * DesktopCore.State snapshots. It appends per-account rows to registration.log and, when enabled,
 * one status row to diagnostic-0.log, which rotates through two older files. Every write first
 * runs prepare, and reads refuse non-regular files larger than MAX_LOG. Readers accept only rows
 * matching fixed patterns, and all public methods are synchronized on the instance.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import pl.aldemex.sip.product.ReportPrivacy

class DesktopDiagnostics(private val root: Path) {
    @Synchronized fun recordRegistrationFailure(event: String) {
        if (!safeDesktopRegistrationDiagnostic(event)) return
        appendRegistrations(listOf("${System.currentTimeMillis()} $event"))
    }

    @Synchronized fun record(previous: DesktopCore.State, state: DesktopCore.State, enabled: Boolean) {
        // Keeps slots that are new or whose account differs from the previous snapshot; slots
        // removed from state produce no row.
        val changes = state.accounts.filter { (slot, account) -> previous.accounts[slot] != account }
        if (changes.isNotEmpty()) appendRegistrations(changes.map { (_, account) ->
            "${System.currentTimeMillis()} slot=${account.nativeSlot.coerceIn(1, 10)} state=${account.state.coerceIn(0, 9)} code=${account.code.coerceIn(-99, 699)}"
        })
        // Registration rows above are written even when disabled; the status row needs enabled
        // plus at least one changed field or account.
        if (!enabled || (previous.runtime == state.runtime
                && previous.callState == state.callState
                && previous.holdState == state.holdState
                && previous.error == state.error
                && changes.isEmpty())) return
        val line = "${System.currentTimeMillis()} runtime=${state.runtime.coerceIn(0, 9)} call=${state.callState.coerceIn(0, 9)} hold=${state.holdState.coerceIn(-9, 3)} error=${state.error != null}\n"
        prepare()
        val name = "diagnostic-0.log"
        // Rotate the diagnostic logs once the current one would grow past the size limit.
        if (Files.exists(root.resolve(name), LinkOption.NOFOLLOW_LINKS) && read(name).length + line.length > MAX_LOG) {
            replace("diagnostic-2.log", read("diagnostic-1.log"))
            replace("diagnostic-1.log", read("diagnostic-0.log"))
            replace(name, "")
        }
        val file = root.resolve(name); check(!Files.isSymbolicLink(file))
        DesktopPrivateFiles.newByteChannel(file, setOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            StandardOpenOption.APPEND, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rw-------"))).use { channel ->
            val bytes = line.toByteArray()
            val buffer = java.nio.ByteBuffer.wrap(bytes)
            // A channel write may take only part of the buffer, so it loops until every byte is
            // written.
            while (buffer.hasRemaining()) channel.write(buffer)
        }
    }

    @Synchronized fun registrations(): String = safeRows(read("registration.log"), registration = true)

    @Synchronized fun exportText(): String {
        val rows = listOf(
            safeRows((2 downTo 0).joinToString("") { read("diagnostic-$it.log") }, registration = false),
            safeRows(read("registration.log"), registration = true, detailsOnly = true))
        return rows.filter { it.isNotEmpty() }.joinToString("\n")
    }

    private fun appendRegistrations(lines: List<String>) {
        // Rewrites the whole file with the last 100 non-blank rows, old rows first.
        replace("registration.log", read("registration.log").lineSequence().filter { it.isNotBlank() }
            .toList().plus(lines).takeLast(100).joinToString("\n") + "\n")
    }

    private fun safeRows(value: String, registration: Boolean, detailsOnly: Boolean = false): String =
        value.lineSequence().mapNotNull { line ->
            val match = Regex("([0-9]{13}) (.+)").matchEntire(line) ?: return@mapNotNull null
            val payload = match.groupValues[2]
            // && binds tighter than ||, so slot rows count only when detailsOnly is false.
            val known = if (registration) safeDesktopRegistrationDiagnostic(payload) ||
                !detailsOnly && Regex("slot=[0-9]{1,2} state=[0-9] code=-?[0-9]{1,3}").matches(payload)
            else Regex("runtime=[0-9] call=[0-9] hold=-?[0-9] error=(?:true|false)").matches(payload)
            if (!known) return@mapNotNull null
            // Only accept plausible epoch-millisecond timestamps.
            match.groupValues[1].toLongOrNull()?.takeIf { it in 946_684_800_000..7_258_118_400_000 }
                ?.let { "${Instant.ofEpochMilli(it)} ${ReportPrivacy.redact(payload)}" }
        }.joinToString("\n")

    private fun prepare() {
        check(!Files.isSymbolicLink(root))
        DesktopPrivateFiles.createDirectories(root)
        DesktopPrivateFiles.setPosixFilePermissions(root, PosixFilePermissions.fromString("rwx------"))
    }

    private fun read(name: String): String {
        val path = root.resolve(name)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return ""
        // Throws IllegalStateException for a directory, other non-regular file or oversized file
        // instead of returning partial text.
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= MAX_LOG)
        return Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { String(it.readNBytes(MAX_LOG)) }
    }

    private fun replace(name: String, value: String) {
        prepare()
        val temp = DesktopPrivateFiles.createTempFile(root, "write-", ".tmp", PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rw-------")))
        try {
            Files.writeString(temp, value)
            // The temp file sits in the same directory, so the atomic move can replace the target
            // in one step; deleteIfExists removes it only if the move failed.
            Files.move(temp, root.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    private companion object {
        /**
         * 512 KiB caps both a single readable log and the size that triggers rotation.
         */
        const val MAX_LOG = 524_288
    }
}
