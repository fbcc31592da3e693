/*
 * Keeps two fixed files in a local directory, checks them against their expected size and SHA-256
 * digest, downloads missing or bad ones over https with resume from ".part" files, and deletes
 * them on request. inspect, download and delete all run on one daemon thread. submit also refuses
 * a new inspect or download while one is still running. Each step publishes a new immutable state
 * snapshot under the object lock and hands it to the changed callback. cancel and close set flags
 * that checkCancelled polls between steps and inside read loops, and cancel also disconnects the
 * live HTTP connection so a blocked read returns.
 */
package pl.aldemex.desktop

import java.net.HttpURLConnection
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Free space, connection creation and change notification are injected as functions, so disk and
 * network access can be swapped out; the defaults query the file store and open a plain URL
 * connection.
 */
class DesktopTranscriptionModelManager(
    root: Path = defaultRoot(),
    private val artifacts: List<DesktopTranscriptionArtifact> = ARTIFACTS,
    private val usableSpace: (Path) -> Long = { Files.getFileStore(it).usableSpace },
    private val connection: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
    private val changed: (DesktopTranscriptionModelState) -> Unit = {},
) : AutoCloseable {
    // Made absolute and normalized once, so every artifact path resolves from the same directory.
    val root: Path = root.toAbsolutePath().normalize()
    // One worker thread means jobs never overlap; delete also relies on this to run only after the
    // current job ends. Being a daemon, it does not keep the JVM alive.
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "bitcaller-model-download").apply { isDaemon = true }
    }
    // Reset by submit at the start of each job, so an earlier cancel does not stop a later job.
    private val cancelled = AtomicBoolean(false)

    // The connection of the current request hop, kept so cancel can disconnect it from another
    // thread.
    @Volatile
    private var http: HttpURLConnection? = null

    @Volatile
    private var busy = false

    @Volatile
    private var closed = false
    // Both expected digests joined with ":", so the identity changes whenever either expected file
    // content changes.
    val modelIdentity = artifacts.joinToString(":") { it.sha256 }
    // Index 0 is the first artifact and index 1 the second; init guarantees there are exactly two.
    val modelPath: Path get() = root.resolve(artifacts[0].name)
    val vadPath: Path get() = root.resolve(artifacts[1].name)

    // With the default artifacts, totalBytes is 874,188,075 + 885,098 = 875,073,173, and
    // requiredBytes adds the 134,217,728-byte reserve for 1,009,290,901.
    @Volatile
    private var state = DesktopTranscriptionModelState(
        totalBytes = total(),
        requiredBytes = total() + FREE_RESERVE,
        modelIdentity = modelIdentity,
    )

    init {
        // Construction fails unless there are exactly two artifacts with names made only of
        // letters, digits, dots, underscores and hyphens (so no path separators), https URLs,
        // positive sizes and lowercase 64-hex digests in the same format that verify produces.
        require(
            artifacts.size == 2 && artifacts.all {
                it.name.matches(Regex("[a-zA-Z0-9._-]+")) && URI(it.url).scheme == "https" &&
                    it.bytes > 0 && it.sha256.matches(Regex("[a-f0-9]{64}"))
            },
        )
    }

    fun snapshot() = state
    // freeBytes becomes null if the ancestor check or space query fails. requiredBytes counts only
    // what is still missing, plus the reserve: with 500,000,000 bytes already on disk, it is
    // 375,073,173 + 134,217,728 = 509,290,901.
    fun refreshSpace() {
        val free = runCatching {
            DesktopTranscriptionFiles.checkAncestors(root)
            // Walk up to the nearest existing ancestor to query its file store.
            var existing = root
            while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
                existing = existing.parent ?: throw IllegalStateException("No storage")
            }
            usableSpace(existing).coerceAtLeast(0L)
        }.getOrNull()
        // Locked like update, so this copy cannot overwrite a state written at the same moment.
        synchronized(this) {
            state = state.copy(
                freeBytes = free,
                requiredBytes = (total() - partialBytes()).coerceAtLeast(0L) + FREE_RESERVE,
            )
        }
    }

    fun ready() = state.status == DesktopTranscriptionModelStatus.READY

    // Returns false without doing anything if closed or busy. Presence alone yields MISSING with
    // the bytes found so far; otherwise each file is hashed, and a digest mismatch is thrown out
    // to submit, which records FAILED with the checksum message.
    fun inspect() = submit {
        DesktopTranscriptionFiles.checkAncestors(root)
        val complete = artifacts.all { Files.isRegularFile(root.resolve(it.name), LinkOption.NOFOLLOW_LINKS) }
        if (!complete) {
            update(DesktopTranscriptionModelStatus.MISSING, partialBytes(), "desktop_transcription_model_missing")
            return@submit
        }
        update(DesktopTranscriptionModelStatus.VERIFYING, 0, "desktop_transcription_model_verifying")
        artifacts.forEach { verify(root.resolve(it.name), it) }
        update(DesktopTranscriptionModelStatus.READY, total(), "desktop_transcription_model_ready")
    }

    fun download() = submit {
        DesktopTranscriptionFiles.prepareDirectory(root)
        update(DesktopTranscriptionModelStatus.VERIFYING, partialBytes(), "desktop_transcription_model_verifying")
        // A file counts as done only if it is a regular file and passes verify. runCatching also
        // swallows a cancellation raised while hashing; the checkCancelled at the top of the loop
        // below then picks it up.
        val finalValid = artifacts.associateWith { artifact ->
            val target = root.resolve(artifact.name)
            Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
                runCatching { verify(target, artifact) }.isSuccess
        }
        val missing = artifacts.filter { finalValid[it] != true }
        // Space needed is the remainder of each missing file after any usable part file, plus the
        // reserve. With a 300,000,000-byte model part and no second file: 574,188,075 + 885,098 +
        // 134,217,728 = 709,290,901.
        val required = missing.sumOf {
            val part = root.resolve(it.name + ".part")
            val offset = if (Files.isRegularFile(part, LinkOption.NOFOLLOW_LINKS)) {
                Files.size(part).takeIf { size -> size <= it.bytes } ?: 0L
            } else {
                0L
            }
            it.bytes - offset
        } + FREE_RESERVE
        if (usableSpace(root) < required) {
            throw DesktopTranscriptionException("desktop_transcription_error_space")
        }
        var done = 0L
        // done adds up the sizes of finished artifacts in list order, so progress counts across
        // both files.
        artifacts.forEach { artifact ->
            checkCancelled()
            val target = root.resolve(artifact.name)
            if (finalValid[artifact] == true) {
                done += artifact.bytes
                return@forEach
            }
            // A final file that failed verification is removed so the later move can take its
            // place. The check refuses to delete anything that is not a regular file.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))
                Files.delete(target)
            }
            val part = root.resolve(artifact.name + ".part")
            if (Files.exists(part, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(part, LinkOption.NOFOLLOW_LINKS))
                DesktopTranscriptionFiles.privateMode(part)
            }
            var existing = if (Files.exists(part, LinkOption.NOFOLLOW_LINKS)) Files.size(part) else 0L
            // A part longer than the expected size cannot be a prefix of the file, so it is
            // discarded and the download restarts from zero.
            if (existing > artifact.bytes) {
                Files.delete(part)
                existing = 0L
            }
            // Space is checked again for each artifact, since the earlier download may have used
            // it up.
            if (usableSpace(root) < artifact.bytes - existing + FREE_RESERVE) {
                throw DesktopTranscriptionException("desktop_transcription_error_space")
            }
            update(DesktopTranscriptionModelStatus.DOWNLOADING, done + existing, "desktop_transcription_model_downloading")
            // A part already at full size skips the network and goes straight to verification.
            if (existing < artifact.bytes) {
                fetch(artifact, part, existing) { current ->
                    update(DesktopTranscriptionModelStatus.DOWNLOADING, done + current, "desktop_transcription_model_downloading")
                }
            }
            checkCancelled()
            update(DesktopTranscriptionModelStatus.VERIFYING, done + artifact.bytes, "desktop_transcription_model_verifying")
            // A part that fails verification is deleted so the next attempt starts clean. A
            // cancellation keeps the part so it can be resumed.
            try {
                verify(part, artifact)
            } catch (error: DesktopTranscriptionCancelled) {
                throw error
            } catch (error: Exception) {
                Files.deleteIfExists(part)
                throw error
            }
            checkCancelled()
            // The final name appears only once the complete, verified file is in place; the move
            // throws if the file system cannot do it atomically.
            Files.move(part, target, StandardCopyOption.ATOMIC_MOVE)
            done += artifact.bytes
        }
        update(DesktopTranscriptionModelStatus.READY, total(), "desktop_transcription_model_ready")
    }

    // Only the first call after a reset disconnects; the disconnect runs on its own thread, not on
    // the caller's.
    fun cancel() {
        if (cancelled.compareAndSet(false, true)) {
            http?.let { active -> Thread({ runCatching { active.disconnect() } }, "bitcaller-model-cancel").apply { isDaemon = true }.start() }
        }
    }

    // Bypasses submit: it ignores busy, does not reset cancelled and is queued behind any running
    // job. When the manager is already closed it returns before the try, and completed is not
    // called.
    fun delete(completed: () -> Unit = {}) {
        cancel()
        executor.execute {
            if (closed) return@execute
            try {
                DesktopTranscriptionFiles.checkAncestors(root)
                // Both the final file and the part file of every artifact are removed.
                artifacts.flatMap { listOf(root.resolve(it.name), root.resolve(it.name + ".part")) }.forEach { path ->
                    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        Files.delete(path)
                    }
                }
                update(DesktopTranscriptionModelStatus.MISSING, 0, "desktop_transcription_model_missing")
            } catch (_: Exception) {
                update(DesktopTranscriptionModelStatus.FAILED, 0, "desktop_transcription_error_model_delete")
            } finally {
                runCatching { completed() }
            }
        }
    }

    // Synchronized, so checking and setting busy is atomic across callers.
    @Synchronized
    private fun submit(action: () -> Unit): Boolean {
        if (closed || busy) return false
        busy = true
        cancelled.set(false)
        executor.execute {
            try {
                checkCancelled()
                action()
            } catch (_: DesktopTranscriptionCancelled) {
                update(DesktopTranscriptionModelStatus.MISSING, partialBytes(), "desktop_transcription_download_cancelled")
            } catch (error: Exception) {
                val status = if (cancelled.get()) DesktopTranscriptionModelStatus.MISSING else DesktopTranscriptionModelStatus.FAILED
                val partial = partialBytes()
                val message = when {
                    cancelled.get() -> "desktop_transcription_download_cancelled"
                    error is DesktopTranscriptionException -> error.safeMessage
                    else -> "desktop_transcription_error_download"
                }
                update(status, partial, message)
            } finally {
                // Cleared even on failure, so the next submit is accepted and cancel does not
                // touch a finished connection.
                http = null
                busy = false
            }
        }
        return true
    }

    private fun fetch(
        artifact: DesktopTranscriptionArtifact,
        part: Path,
        existingBytes: Long,
        progress: (Long) -> Unit,
    ) {
        var uri = URI(artifact.url)
        var offset = existingBytes
        var active: HttpURLConnection? = null
        // Redirects are followed by hand so every hop stays on https without credentials.
        var redirect = 0
        // At most nine requests, meaning eight redirects are followed; if the ninth request still
        // redirects, active stays null and a download error is thrown.
        while (redirect < 9) {
            checkCancelled()
            // Every hop must be https with no user info; otherwise require throws and submit
            // reports a generic download error.
            require(uri.scheme == "https" && uri.userInfo == null)
            val request = connection(uri)
            http = request
            request.instanceFollowRedirects = false
            request.connectTimeout = 15_000
            request.readTimeout = 30_000
            request.setRequestProperty("User-Agent", "bitCaller-local-transcription")
            if (offset > 0) request.setRequestProperty("Range", "bytes=$offset-")
            checkCancelled()
            val status = request.responseCode
            if (status in listOf(301, 302, 303, 307, 308)) {
                // A relative Location header is resolved against the current URI.
                uri = uri.resolve(request.getHeaderField("Location") ?: throw IllegalStateException("Missing redirect"))
                request.disconnect()
                redirect++
                continue
            }
            require(status == 200 || status == 206)
            // A 200 response carries the whole body, so the offset drops to zero. A 206 must cover
            // exactly the rest, for example "bytes 300000000-874188074/874188075" when resuming
            // the model at 300,000,000.
            if (status == 200) {
                offset = 0
            } else {
                require(
                    request.getHeaderField("Content-Range") ==
                        "bytes $offset-${artifact.bytes - 1}/${artifact.bytes}",
                )
            }
            active = request
            break
        }
        val response = active ?: throw DesktopTranscriptionException("desktop_transcription_error_download")
        try {
            val channel = if (Files.exists(part, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(part, LinkOption.NOFOLLOW_LINKS))
                FileChannel.open(part, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
            } else {
                DesktopTranscriptionFiles.createChannel(part)
            }
            channel.use {
                // Truncating to the offset drops anything past the resume point, and empties the
                // file after a 200.
                it.truncate(offset)
                it.position(offset)
                var downloaded = offset
                val buffer = ByteArray(128 * 1024)
                var next = 0L
                try {
                    response.inputStream.use { input ->
                        while (true) {
                            checkCancelled()
                            val count = input.read(buffer)
                            if (count < 0) break
                            // Stops a server from writing past the expected size.
                            require(downloaded + count <= artifact.bytes)
                            val written = ByteBuffer.wrap(buffer, 0, count)
                            // FileChannel.write may write only part of the buffer, so it is
                            // repeated until the buffer is empty.
                            while (written.hasRemaining()) it.write(written)
                            downloaded += count
                            val now = System.nanoTime()
                            // Report progress at most every 200 ms.
                            if (now - next > 200_000_000L) {
                                progress(downloaded)
                                next = now
                            }
                        }
                    }
                    // A body that ends early fails here; force(true) writes data and metadata to
                    // storage before verification and the move.
                    require(downloaded == artifact.bytes)
                    it.force(true)
                    progress(downloaded)
                } finally {
                    buffer.fill(0)
                }
            }
        } finally {
            response.disconnect()
            http = null
        }
    }

    // The size check rejects wrong-length files before any hashing. Cancellation is checked on
    // every 256 KiB chunk, so cancel or close can stop hashing a large file partway through.
    private fun verify(path: Path, artifact: DesktopTranscriptionArtifact) {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) == artifact.bytes)
        val digest = MessageDigest.getInstance("SHA-256")
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val buffer = ByteArray(256 * 1024)
            val nio = ByteBuffer.wrap(buffer)
            try {
                while (true) {
                    checkCancelled()
                    val count = channel.read(nio)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                    nio.clear()
                }
            } finally {
                buffer.fill(0)
            }
        }
        // Each byte becomes two lowercase hex digits, matching the format init requires of sha256.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != artifact.sha256) throw DesktopTranscriptionException("desktop_transcription_error_checksum")
    }

    private fun checkCancelled() {
        if (closed || cancelled.get()) throw DesktopTranscriptionCancelled()
    }
    private fun total() = artifacts.sumOf { it.bytes }
    // For each artifact it takes the larger of the final file and the part file, ignoring files
    // longer than expected. A missing model with a 300,000,000-byte part counts 300,000,000. Any
    // failure yields 0.
    private fun partialBytes() = runCatching {
        DesktopTranscriptionFiles.checkAncestors(root)
        artifacts.sumOf { artifact ->
            listOf(root.resolve(artifact.name), root.resolve(artifact.name + ".part"))
                .maxOf {
                    if (Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)) {
                        Files.size(it).takeIf { size -> size <= artifact.bytes } ?: 0L
                    } else {
                        0L
                    }
                }
        }
    }.getOrDefault(0L)
    // downloadedBytes is clamped to the range from 0 to total. refreshSpace then recomputes free
    // and required space before listeners are told, and a failing callback is ignored.
    private fun update(status: DesktopTranscriptionModelStatus, done: Long, message: String) {
        synchronized(this) {
            state = DesktopTranscriptionModelState(
                status = status,
                downloadedBytes = done.coerceIn(0L, total()),
                totalBytes = total(),
                message = message,
                freeBytes = state.freeBytes,
                requiredBytes = state.requiredBytes,
                modelIdentity = modelIdentity,
            )
        }
        refreshSpace()
        runCatching { changed(state) }
    }

    // Setting closed first makes checkCancelled throw even when cancelled was already set.
    // shutdownNow interrupts the worker and drops queued jobs such as a pending delete.
    override fun close() {
        closed = true
        cancel()
        executor.shutdownNow()
    }

    companion object {
        /**
         * 128 MiB, that is 134,217,728 bytes, kept free beyond the downloaded data.
         */
        const val FREE_RESERVE = 128L * 1024 * 1024

        /**
         * List order matters, because modelPath and vadPath choose an artifact by index.
         */
        internal val ARTIFACTS = listOf(
            DesktopTranscriptionArtifact(
                "ggml-large-v3-turbo-q8_0.bin",
                "https://huggingface.co/ggerganov/whisper.cpp/resolve/5359861c739e955e79d9a303bcbc70fb988958b1/ggml-large-v3-turbo-q8_0.bin",
                874_188_075,
                "317eb69c11673c9de1e1f0d459b253999804ec71ac4c23c17ecf5fbe24e259a1",
            ),
            DesktopTranscriptionArtifact(
                "ggml-silero-v6.2.0.bin",
                "https://huggingface.co/ggml-org/whisper-vad/resolve/9ffd54a1e1ee413ddf265af9913beaf518d1639b/ggml-silero-v6.2.0.bin",
                885_098,
                "2aa269b785eeb53a82983a20501ddf7c1d9c48e33ab63a41391ac6c9f7fb6987",
            ),
        )

        /**
         * A blank or relative LOCALAPPDATA or XDG_DATA_HOME is ignored. For example,
         * XDG_DATA_HOME="data" resolves to home/.local/share/bitcaller/models. The final directory
         * name is "bitCaller" on Windows and "bitcaller" elsewhere.
         */
        fun defaultRoot(
            xdgDataHome: String? = System.getenv("XDG_DATA_HOME"),
            home: String = System.getProperty("user.home"),
            osName: String = System.getProperty("os.name"),
            localAppData: String? = System.getenv("LOCALAPPDATA"),
        ): Path {
            if (osName.startsWith("Windows", ignoreCase = true)) {
                val base = localAppData?.takeIf { it.isNotBlank() }?.let(Path::of)?.takeIf { it.isAbsolute }
                    ?: Path.of(home, "AppData", "Local")
                return base.resolve("bitCaller/models")
            }
            val base = xdgDataHome?.takeIf { it.isNotBlank() }?.let(Path::of)?.takeIf { it.isAbsolute }
                ?: Path.of(home, ".local", "share")
            return base.resolve("bitcaller/models")
        }
    }
}
