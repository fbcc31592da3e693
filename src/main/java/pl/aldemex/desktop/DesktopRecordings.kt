/*
 * Records call audio into WAV files in an owner-only directory and manages them afterwards.
 * DesktopRecordings.start checks the account's recording entitlement, reserves a unique name,
 * writes an .account sidecar (and optionally .history), starts the source and returns a
 * DesktopRecordingSession. The caller then polls step, which pulls blocks into a DesktopWavWriter
 * until it returns false. close then reports back, so the id leaves the active set and the files
 * are deleted when nothing was written. Listing, deleting, copying, notes and playback share
 * sidecar files named after the recording, strict name and WAV-header checks, and the instance's
 * monitor. Most public failures surface as DesktopRecordingException.
 */
package pl.aldemex.desktop

import java.awt.Desktop
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.product.CallNoteRetention
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.RecordingRetention
import pl.aldemex.sip.recording.RecordingEntitlement

/**
 * Owns one capture session until close and has no locking of its own; step returns false once the
 * session has closed, and after that it only returns false.
 */
class DesktopRecordingSession internal constructor(
    val id: String,
    private val source: DesktopRecordingSource,
    private val sessionId: Long,
    private val writer: DesktopWavWriter,
    private val authorized: () -> Boolean,
    private val finished: (Boolean) -> Unit,
) : AutoCloseable {
    /**
     * Sized for the largest block step accepts: 16 frames of 640 samples each is 10240 shorts.
     */
    private val pcm = ShortArray(10240)
    /**
     * Filled by pull; info[0] is read as the block's first sequence number and info[2] as a flag
     * word.
     */
    private val info = LongArray(4)
    /**
     * Stays -1 until the first block arrives, so the first block never counts as a gap.
     */
    private var nextSequence = -1L
    private var closed = false

    /**
     * Set by sequence gaps, flagged blocks, failed pulls, a failed stop or a failed writer close;
     * never cleared.
     */
    var incomplete = false
        private set

    /**
     * Computed from written bytes at 64000 bytes per second with integer division, e.g. 128000
     * bytes give 2000 ms and 63999 bytes give 999 ms.
     */
    val durationMs: Long
        get() = writer.dataBytes * 1000L / 64000

    /**
     * Pulls at most eight blocks per call and returns true when the caller should call again. The
     * returns inside repeat leave step itself, because repeat is inline.
     */
    fun step(): Boolean {
        if (closed) return false
        return try {
            // The owner and entitlement are checked again on every call, so losing either stops
            // the recording without marking it incomplete.
            if (!authorized()) {
                close()
                return false
            }
            repeat(8) {
                val frames = source.pull(sessionId, pcm, info)
                // Only 1..16 frames fit in pcm; larger counts go to the failure branch below.
                if (frames in 1..16) {
                    // A gap in the sequence or a flagged block marks the recording as incomplete.
                    if ((nextSequence >= 0 && nextSequence != info[0]) || (info[2] and 8L) != 0L) {
                        incomplete = true
                    }
                    // The next block must start right after this one: a block at sequence 100 with
                    // 16 frames expects 116 next.
                    nextSequence = info[0] + frames
                    writer.append(pcm, frames * 640)
                    // Wipes the captured samples once they have been handed to the writer.
                    pcm.fill(0)
                    // A block with fewer than 16 frames ends this call early; the next call pulls
                    // again.
                    if (frames < 16) return true
                } else if (frames == 0) {
                    return true
                } else {
                    when {
                        // -5 closes without setting incomplete, and every other negative count is
                        // treated as a failure.
                        frames == -5 -> {
                            close()
                            return false
                        }
                        else -> {
                            incomplete = true
                            close()
                            return false
                        }
                    }
                }
            }
            true
        } catch (_: Exception) {
            incomplete = true
            close()
            false
        }
    }

    /**
     * Idempotent. Stops the source, finishes the WAV and then reports whether any audio was
     * written, so the owner can clear the active id and delete empty recordings.
     */
    override fun close() {
        if (closed) return
        closed = true
        // A stop that throws is treated the same as a negative result.
        val stopped = runCatching { source.stop(sessionId) }.getOrDefault(-1)
        if (stopped < 0) incomplete = true
        var meaningful = false
        try {
            writer.close()
            // Only a writer close that succeeds with data counts as meaningful; if the close
            // fails, meaningful stays false and the owner deletes the files.
            meaningful = writer.dataBytes > 0
        } catch (_: Exception) {
            incomplete = true
        } finally {
            pcm.fill(0)
            info.fill(0)
            // Runs even when the writer failed; a failure inside finished surfaces as
            // DesktopRecordingException, after the buffers have already been wiped.
            recordingOperation { finished(meaningful) }
        }
    }
}

/**
 * Replaces any Exception thrown by action with a new DesktopRecordingException, and the original
 * is not passed to it; Errors pass through unchanged.
 */
private inline fun <T> recordingOperation(action: () -> T): T =
    try {
        action()
    } catch (_: Exception) {
        throw DesktopRecordingException()
    }

class DesktopRecordings(
    root: Path = defaultRoot(),
    private val openFile: (Path) -> Unit = { Desktop.getDesktop().open(it.toFile()) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Made absolute and normalized once, so every resolved path and the folder handed to openFile
    // share one base.
    val root: Path = root.toAbsolutePath().normalize()
    // Names of recordings still being captured. They are hidden from list and rejected by
    // recordingPath, and any entry makes start fail, so at most one recording runs at a time.
    private val active = mutableSetOf<String>()

    // Entitlement is checked for the given account at nowEpochMs and again for whatever
    // currentAccount returns now, which must have the same id, login and server. Files are made in
    // the order wav, .account, optional .history, and then the source starts.
    @Synchronized
    fun start(
        account: DesktopAccount,
        source: DesktopRecordingSource,
        nowEpochMs: Long = clock(),
        currentAccount: () -> DesktopAccount? = { account },
        peer: String? = null,
        direction: DesktopCallDirection? = null,
        historyId: String? = null,
    ): DesktopRecordingSession {
        // Every Exception here, including failed require and check calls, leaves as
        // DesktopRecordingException.
        try {
        if (!entitlement(account, nowEpochMs).available) throw DesktopRecordingException()
        val freshOwner = currentAccount()?.let { it.id == account.id && it.login == account.login && it.server == account.server && entitlement(it, clock()).available } == true
        if (!freshOwner) throw DesktopRecordingException()
        if (active.isNotEmpty()) throw DesktopRecordingException()
        // Creates any missing directories as owner-only before a file is written.
        prepareDirectory(root)
        // Negative times are rejected because the fallback name begins with the epoch digits, and
        // NAME accepts only 1 to 19 digits there.
        require(nowEpochMs >= 0)
        // With no direction the name is '<epoch>-<random UUID>.wav'; with a direction it takes the
        // readable date_number_direction form.
        val base = direction?.let { readableName(nowEpochMs, peer, it) } ?: "$nowEpochMs-${UUID.randomUUID()}.wav"
        var id = base
        var suffix = 2
        // A name counts as taken if the wav or any of its .account, .history or transcript
        // sidecars exists, so a new recording never inherits leftover sidecars; e.g. X.wav taken
        // gives X_2.wav, then X_3.wav, up to X_1000.wav.
        while (Files.exists(root.resolve(id), LinkOption.NOFOLLOW_LINKS) || Files.exists(accountPath(root.resolve(id)), LinkOption.NOFOLLOW_LINKS) || Files.exists(historyPath(root.resolve(id)), LinkOption.NOFOLLOW_LINKS) || Files.exists(DesktopTranscriptStore.path(root.resolve(id)), LinkOption.NOFOLLOW_LINKS)) {
            require(suffix <= 1_000)
            id = "${base.removeSuffix(".wav")}_${suffix++}.wav"
        }
        val path = root.resolve(id)
        // CREATE_NEW with NOFOLLOW_LINKS fails instead of reusing or following an existing entry,
        // and the file is created as rw-------.
        val channel = DesktopPrivateFiles.open(path, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(FILE_MODE))
        // If the writer cannot be built, the new wav is closed and removed before the failure is
        // rethrown.
        val writer = try { DesktopWavWriter(channel) } catch (failure: Throwable) {
            channel.close()
            Files.deleteIfExists(path)
            throw failure
        }
        var sessionId = 0L
        try {
            // Checked after the wav exists, so a bad id also goes through the cleanup below;
            // 1..128 characters with no control characters is also what recordingAccount accepts
            // later.
            require(account.id.length in 1..128 && account.id.none(Character::isISOControl))
            DesktopPrivateFiles.open(accountPath(path), setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(FILE_MODE)).use { metadata ->
                val bytes = ByteBuffer.wrap(account.id.toByteArray())
                while (bytes.hasRemaining()) metadata.write(bytes)
                // Flushed to disk before the source starts.
                metadata.force(true)
            }
            historyId?.let { writeHistoryLink(path, it) }
            sessionId = source.start()
            // Session ids must be positive; 0 is also how the cleanup tells that start was never
            // reached.
            check(sessionId > 0L)
            // Registered last, when nothing else can fail, so a failed start never leaves a stale
            // active id.
            active += id
            // The session's authorization check repeats the owner and entitlement test on each
            // step. Its finished callback takes this instance's lock, clears the active id and,
            // for an empty recording, deletes the history, account and wav files.
            return DesktopRecordingSession(
                id, source, sessionId, writer,
                { currentAccount()?.let { it.id == account.id && it.login == account.login && it.server == account.server && entitlement(it, clock()).available } == true },
                { keep ->
                    synchronized(this) {
                        active -= id
                        if (!keep) {
                            Files.deleteIfExists(historyPath(path))
                            Files.deleteIfExists(accountPath(path))
                            Files.deleteIfExists(path)
                        }
                    }
                },
            )
        } catch (failure: Throwable) {
            // Stops only a session that actually started; stop and writer close errors are
            // swallowed, so the original failure is the one rethrown.
            if (sessionId > 0L) runCatching { source.stop(sessionId) }
            runCatching { writer.close() }
            Files.deleteIfExists(historyPath(path))
            Files.deleteIfExists(accountPath(path)); Files.deleteIfExists(path)
            throw failure
        }
        }
        catch (e: Exception) { throw DesktopRecordingException() }
    }

    // Returns finished recordings newest first. A missing root is not created; only its existing
    // ancestors are checked. Active ids, names that don't match NAME (which covers all sidecars),
    // non-regular files and entries that fail readRecording are left out without an error.
    @Synchronized
    fun list(): List<DesktopRecording> = try {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) { checkExistingAncestors(root); emptyList() }
        else {
        // Each listing also resets root to rwx------.
        prepareDirectory(root)
        Files.list(root).use { paths ->
            paths.filter { it.fileName.toString() !in active }
                .filter { NAME.matches(it.fileName.toString()) }
                .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                .map { readRecording(it) }
                .toList()
                .filterNotNull()
                .sortedByDescending { it.startedAtMillis }
        }
    }
        }
    catch (e: Exception) { throw DesktopRecordingException() }

    @Synchronized
    fun retain(days: Int, now: Long = clock()) {
        require(RecordingRetention.valid(days))
        // 0 means recordings are never pruned.
        if (days == 0) return
        // E.g. days = 30 puts the cutoff 2_592_000_000 ms before now; the L suffix keeps the
        // product in Long.
        val cutoff = now - days * 86_400_000L
        // Deletes one recording at a time, so an error part way through keeps the earlier
        // deletions; the nested list and delete calls re-enter this instance's monitor.
        list().filter { it.startedAtMillis < cutoff }.forEach { delete(it.id) }
    }

    @Synchronized
    fun delete(id: String) = try {
        val file = recordingPath(id)
        // Sidecars are deleted first and the wav last with Files.delete, so after a failed step
        // the wav still exists and the same id can be deleted again; a missing wav fails.
        DesktopTranscriptStore.delete(file); Files.deleteIfExists(accountPath(file)); Files.deleteIfExists(historyPath(file)); Files.deleteIfExists(notePath(file)); Files.delete(file)
    }
    catch (e: Exception) { throw DesktopRecordingException() }

    // Runs action on a validated wav path while holding the lock; exceptions thrown by action are
    // also turned into DesktopRecordingException.
    @Synchronized
    internal fun withRecording(id: String, action: (Path) -> Unit) {
        try {
        val path = recordingPath(id)
        validatedWav(path)
        action(path)
        }
        catch (e: Exception) { throw DesktopRecordingException() }
    }

    // Copies a validated recording into an existing folder under the same file name, optionally
    // with text beside it, and removes the copies made here on any failure.
    @Synchronized
    fun copyTo(id: String, folder: Path, text: String? = null): Path {
        try {
        val source = recordingPath(id); validatedWav(source); checkDirectory(folder)
        val target = folder.toAbsolutePath().normalize().resolve(id)
        FileChannel.open(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { input ->
            val output = DesktopPrivateFiles.open(target, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(FILE_MODE))
            try {
                output.use {
                    val buffer = ByteBuffer.allocate(64 * 1024)
                    try {
                        // Writes until the buffer drains, because a single write may be partial.
                        while (input.read(buffer) != -1) { buffer.flip(); while (buffer.hasRemaining()) output.write(buffer); buffer.clear() }
                        output.force(true)
                    } finally { buffer.array().fill(0) }
                } }
            catch (failure: Throwable) { Files.deleteIfExists(target); throw failure }
        }
        // The text goes next to the copy as '<name>.txt', encoded as UTF-8.
        if (text != null) {
            val base = target.fileName.toString().removeSuffix(".wav")
            var textTarget = target.resolveSibling("$base.txt")
            var published = false
            try {
            // suffix starts at 1, so the first clash gives 'X (2).txt', and the loop gives up
            // after 'X (1000).txt'.
            var suffix = 1
            // Falls back to "<name> (n).txt" while the text file name is taken.
            fun openText(): FileChannel {
                while (true) {
                    try {
                        return DesktopPrivateFiles.open(textTarget, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(FILE_MODE))
                    } catch (e: FileAlreadyExistsException) {
                        suffix++
                        check(suffix <= 1_000)
                        textTarget = target.resolveSibling("$base ($suffix).txt")
                    }
                }
            }
            openText().use { output ->
                published = true
                val bytes = ByteBuffer.wrap(text.toByteArray())
                while (bytes.hasRemaining()) output.write(bytes)
                output.force(true)
            }
            } catch (failure: Throwable) { if (published) Files.deleteIfExists(textTarget); Files.deleteIfExists(target); throw failure }
        }
        return target }
    catch (e: Exception) { throw DesktopRecordingException() }
    }

    // Path of the .note sidecar that sits beside the wav.
    private fun notePath(path: Path) = path.resolveSibling("${path.fileName.toString().removeSuffix(".wav")}.note")

    // Returns null when there is no note. A note that is not a regular file, is over 16 KiB,
    // exceeds NOTE_LIMIT characters or contains NUL throws, and readRecording then drops the whole
    // recording from list.
    private fun recordingNote(path: Path): String? =
        notePath(path).takeIf { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }?.let {
            check(Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && Files.size(it) <= 16 * 1024)
            Files.newInputStream(it, LinkOption.NOFOLLOW_LINKS).use { input -> String(input.readBytes(), Charsets.UTF_8) }.also { note ->
                check(note.length <= DesktopStore.NOTE_LIMIT && '\u0000' !in note)
            }
        }

    // null deletes the note. The limits match what recordingNote accepts. CallNoteRetention gets
    // the old note (empty if none), the new note and the number of listed recordings with
    // non-blank notes. Failures keep their own exception types.
    @Synchronized
    fun saveNote(id: String, note: String?) {
        val path = recordingPath(id); validatedWav(path); val target = notePath(path)
        if (note == null) { Files.deleteIfExists(target); return }
        require(note.length <= DesktopStore.NOTE_LIMIT && note.toByteArray().size <= 16 * 1024 && '\u0000' !in note)
        CallNoteRetention.checkNewNote(recordingNote(path).orEmpty(), note, list().count { !it.note.isNullOrBlank() })
        // Written to a temp file in root, flushed, then atomically moved over the target, so
        // readers see the old note or the new one and never a partial file.
        val temporary = DesktopPrivateFiles.createTempFile(root, ".note-", ".tmp", PosixFilePermissions.asFileAttribute(FILE_MODE))
        try {
            Files.writeString(temporary, note)
            FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
            // After a successful move the temp name is gone, so the delete in finally does
            // nothing.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temporary) }
    }
    // Repeating the same history id does nothing; linking a different id to an already linked
    // recording fails.
    @Synchronized
    fun attachHistory(id: String, historyId: String) = try { writeHistoryLink(recordingPath(id), historyId) } catch (e: Exception) { throw DesktopRecordingException() }

    // Returns the validated, absolute path of a recording.
    @Synchronized
    fun playbackPath(id: String): Path = try {
        recordingPath(id).apply { validatedWav(this) }.toAbsolutePath().normalize()
    }
    catch (e: Exception) { throw DesktopRecordingException() }

    // Hands the validated path to openFile.
    @Synchronized
    fun play(id: String) = try { openFile(playbackPath(id)) } catch (e: Exception) { throw DesktopRecordingException() }

    // Creates the folder if needed, then hands it to openFile.
    @Synchronized
    fun openFolder() = try { prepareDirectory(root); openFile(root.toAbsolutePath().normalize()) } catch (e: Exception) { throw DesktopRecordingException() }

    // NAME allows no path separators, so an accepted id always resolves to a direct child of root;
    // active ids are refused.
    private fun recordingPath(id: String): Path {
        require(NAME.matches(id) && id !in active)
        checkDirectory(root)
        val path = root.resolve(id)
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        // Permissions are reset to rw------- on every access.
        DesktopPrivateFiles.setPosixFilePermissions(path, FILE_MODE)
        return path
    }

    // The RIFF chunk size is 32-bit, which caps the whole file at 0xFFFFFFFF + 8 bytes.
    private fun validatedWav(path: Path): Long {
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        DesktopPrivateFiles.setPosixFilePermissions(path, FILE_MODE)
        // Accepts a file only if its 44-byte header equals exactly what DesktopWavWriter.header
        // gives for the remaining length and that data is a multiple of 4 bytes; a short read
        // fails. E.g. a 64044-byte file must carry the header for 64000 data bytes. Returns the
        // total size.
        return FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel -> channel.size().also { size -> check(size in 44L..DesktopWavWriter.MAX_BYTES && (size - 44) % 4 == 0L); val actual = ByteBuffer.allocate(44); while (actual.hasRemaining()) check(channel.read(actual) > 0); check(actual.array().contentEquals(DesktopWavWriter.header(size - 44).array())) } }
    }

    // The start time comes from the readable name, or else from the digits before the first '-' of
    // the epoch name. Duration uses 64000 bytes per second, so a 64044-byte file gives 1000 ms.
    // Any failure gives null.
    private fun readRecording(path: Path): DesktopRecording? = try {
        val total = validatedWav(path)
        val id = path.fileName.toString()
        val metadata = readableMetadata(id)
        DesktopRecording(
            id,
            metadata?.first ?: id.substringBefore('-').toLong(),
            ((total - 44) * 1_000) / 64_000,
            total,
            metadata?.second,
            metadata?.third,
            recordingAccount(path),
            recordingHistory(path),
            recordingNote(path),
        )
    } catch (e: Throwable) { null }

    companion object {
        /**
         * A date to the minute, up to 33 characters of '+' and digits (enough for '+' plus the 32
         * digits readableName allows) or 'nieznany', a direction word, then the optional _2.._1000
         * suffix from start.
         */
        private val READABLE_NAME = Regex("([0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}-[0-9]{2})_([+0-9]{1,33}|nieznany)_(przychodzace|wychodzace)(?:_[0-9]{1,4})?\\.wav")
        /**
         * Ids that match neither the epoch-UUID form nor the readable form are never listed or
         * opened.
         */
        private val NAME = Regex("(?:[0-9]{1,19}-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.wav)|(?:${READABLE_NAME.pattern})")
        /**
         * Minute precision, so the start time parsed from a readable name loses its seconds.
         */
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm", Locale.ROOT)
        private val DIRECTORY_MODE = PosixFilePermissions.fromString("rwx------")
        private val FILE_MODE = PosixFilePermissions.fromString("rw-------")

        /**
         * The peer is normalized and kept only if it is an optional '+' and 1 to 32 digits;
         * anything else, or null, becomes 'nieznany'. Any direction other than INCOMING gets the
         * outgoing word. The date uses the system default zone.
         */
        internal fun readableName(epoch: Long, peer: String?, direction: DesktopCallDirection): String {
            val number = peer?.let(ProductDialNumberPolicy::normalize)?.takeIf { Regex("[+]?[0-9]{1,32}").matches(it) } ?: "nieznany"
            return DATE.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epoch)) + "_" + number + "_" +
                (if (direction == DesktopCallDirection.INCOMING) "przychodzace" else "wychodzace") + ".wav"
        }

        /**
         * Reverses readableName. The minute timestamp is read in the current default zone, so a
         * zone change shifts reported start times; 'nieznany' becomes a null number, and names
         * that are not readable return null.
         */
        private fun readableMetadata(id: String): Triple<Long, String?, DesktopCallDirection>? =
            READABLE_NAME.matchEntire(id)?.let {
                Triple(
                    LocalDateTime.parse(it.groupValues[1], DATE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    it.groupValues[2].takeIf { value -> value != "nieznany" },
                    if (it.groupValues[3] == "przychodzace") DesktopCallDirection.INCOMING else DesktopCallDirection.OUTGOING,
                )
            }

        /**
         * Windows uses the platform recordings path. Elsewhere XDG_DATA_HOME is used only if it is
         * non-blank and absolute, otherwise ~/.local/share, and a fixed subdirectory is appended.
         */
        fun defaultRoot(
            xdgDataHome: String? = System.getenv("XDG_DATA_HOME"),
            home: String = System.getProperty("user.home"),
        ): Path {
            if (DesktopPlatforms.current is WindowsDesktopPlatform) return DesktopPlatforms.current.paths.recordings
            val configured = xdgDataHome?.takeIf { it.isNotBlank() }?.let { Path.of(it) }?.takeIf { it.isAbsolute }
            return (configured ?: Path.of(home, ".local", "share")).resolve("bitcaller/recordings")
        }

        /**
         * The second argument is true only when the account's profile and the profile derived from
         * its server are both that one service profile; the signature, expiry, managed password
         * and policy are passed through unchanged.
         */
        fun entitlement(account: DesktopAccount, nowEpochMs: Long = System.currentTimeMillis()): RecordingEntitlement {
            val settings: ProductAccountSettings = account.settings
            return RecordingEntitlement.resolve(
                account.login,
                account.profile == ProductServiceProfile.OTOTELEFON &&
                    ProductServiceProfile.forServer(account.server) == ProductServiceProfile.OTOTELEFON,
                settings.recordingSignature,
                settings.recordingValidUntil,
                false,
                nowEpochMs,
                account.managedPassword,
                settings.recordingPolicy,
                false,
            )
        }

        /**
         * Transcription needs the recording entitlement to allow it given the account's own
         * transcription setting.
         */
        fun transcriptionAllowed(account: DesktopAccount, nowEpochMs: Long = System.currentTimeMillis()): Boolean =
            entitlement(account, nowEpochMs).transcriptionAvailable(account.settings.transcriptionAllowed)

        private fun historyPath(recording: Path): Path =
            recording.resolveSibling("${recording.fileName.toString().removeSuffix(".wav")}.history")

        /**
         * Writes a link only once: if one exists it must already hold the same id, otherwise check
         * fails. New links use CREATE_NEW and are flushed to disk.
         */
        private fun writeHistoryLink(recording: Path, id: String) {
            require(Regex("[A-Za-z0-9-]{1,128}").matches(id))
            val path = historyPath(recording)
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                check(recordingHistory(recording) == id)
                return
            }
            DesktopPrivateFiles.open(path, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(FILE_MODE)).use {
                val data = ByteBuffer.wrap(id.toByteArray())
                while (data.hasRemaining()) it.write(data)
                it.force(true)
            }
        }

        /**
         * null means there is no link; an empty string means a link exists but is not a regular
         * 1..128-byte file holding a valid id, so callers can tell a missing link from a damaged
         * one.
         */
        private fun recordingHistory(recording: Path): String? {
            val path = historyPath(recording)
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1L..128L) {
                val value = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { String(it.readNBytes(128), Charsets.UTF_8) }
                return value.takeIf { Regex("[A-Za-z0-9-]{1,128}").matches(it) } ?: ""
            }
            return ""
        }

        private fun accountPath(recording: Path): Path =
            recording.resolveSibling("${recording.fileName.toString().removeSuffix(".wav")}.account")

        /**
         * Uses the same null-or-empty convention as recordingHistory. The 512-byte cap covers any
         * 128-character id, since each UTF-16 character takes at most 3 UTF-8 bytes.
         */
        private fun recordingAccount(recording: Path): String? {
            val path = accountPath(recording)
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
            return runCatching {
                check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) in 1L..512L)
                val value = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { String(it.readNBytes(513), Charsets.UTF_8) }
                check(value.length in 1..128 && value.none { Character.isISOControl(it) })
                value
            }.getOrDefault("")
        }

        /**
         * Walks down from the filesystem root, and each component that exists must be a real
         * directory, not a symlink or file; missing components are allowed.
         */
        private fun checkExistingAncestors(path: Path) {
            val absolute = path.toAbsolutePath().normalize()
            var current = absolute.root
            for (part in absolute) {
                current = current.resolve(part)
                if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) check(Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS))
            }
        }

        /**
         * Same as checkExistingAncestors, but the path itself must also exist as a directory.
         */
        private fun checkDirectory(path: Path) {
            checkExistingAncestors(path)
            check(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
        }

        /**
         * Creates each missing component as rwx------ and checks that every component is a real
         * directory. Existing ancestors keep their permissions, but the final directory is always
         * reset to rwx------.
         */
        internal fun prepareDirectory(path: Path) {
            val absolute = path.toAbsolutePath().normalize()
            var current = absolute.root
            for (part in absolute) {
                current = current.resolve(part)
                if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                    DesktopPrivateFiles.createDirectory(current, PosixFilePermissions.asFileAttribute(DIRECTORY_MODE))
                }
                check(Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS))
            }
            DesktopPrivateFiles.setPosixFilePermissions(absolute, DIRECTORY_MODE)
        }
    }
}
