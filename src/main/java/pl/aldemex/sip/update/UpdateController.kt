/*
 * Keeps one UpdateState that a single background thread moves through checking, offering and
 * downloading a release, and pushes each new state to the registered listeners. check fetches the
 * feed's description, verifies its signature and compares its version with the running one. When
 * updates are automatic, check then queues download, which streams the package into directory
 * while hashing it. cleanup reads an installer's result file and clears the directory. The
 * automatic flag is kept in a properties file in the same directory.
 */
package pl.aldemex.sip.update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.time.Duration
import java.util.Base64
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Checks the release feed and downloads the package for [type]. The feed is a folder served over HTTP
 * holding `release.properties` (version, sha256, the file for each package kind, notes.<language> and a
 * signature) and the package files. Its address is [feed], or the `bitcaller.update.feed` system property.
 * A release whose signature does not verify is refused.
 */
class UpdateController(
    val type: UpdatePackage,
    val version: String,
    feed: URI?,
    val directory: File,
) {
    /**
     * The constructor argument wins and a blank property counts as unset. A malformed address
     * makes URI.create throw here, in the constructor. A null feed makes base() throw later, and
     * check reports that as update_check_failed.
     */
    private val feed: URI? = feed ?: System.getProperty(FEED_PROPERTY)?.takeIf(String::isNotBlank)?.let(URI::create)
    /**
     * Copy-on-write, so update can iterate while listeners are added or removed from other
     * threads.
     */
    private val listeners = CopyOnWriteArrayList<(UpdateState) -> Unit>()
    /**
     * One daemon thread, so tasks run one at a time in the order they were submitted, and the
     * thread does not keep the JVM alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "bitcaller-update").apply { isDaemon = true } }
    /**
     * Built on the first request; redirects are followed except from HTTPS to HTTP.
     */
    private val http by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build() }

    /**
     * Volatile so threads other than the worker read the latest state; only update writes it.
     */
    @Volatile
    var state: UpdateState = UpdateState(automatic = readAutomatic())
        private set

    fun observe(listener: (UpdateState) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    /** Reports what an installer run left behind and removes leftover packages. */
    fun cleanup() = submit {
        // The result is read before the sweep below, which deletes it along with any leftover
        // package; only the preferences file survives.
        val result = File(directory, RESULT).takeIf(File::isFile)?.readText()?.trim()
        directory.listFiles()?.filter { it.isFile && it.name != PREFERENCES }?.forEach(File::delete)
        // Only a status that looks like an update_ text key is passed on.
        if (result != null && result.startsWith("update_")) update { it.copy(status = result) }
    }

    fun start() {
        if (state.automatic) check()
    }

    fun automatic(enabled: Boolean) = submit {
        directory.mkdirs()
        // The whole preferences file is rewritten; readAutomatic reads it back the next time a
        // controller is constructed.
        File(directory, PREFERENCES).writeText("automatic=$enabled\n")
        update { it.copy(automatic = enabled) }
    }

    /**
     * Runs on the caller's thread, not the worker; showCard hides the card until 24 hours from
     * now.
     */
    fun later() = update { it.copy(snoozedUntil = System.currentTimeMillis() + LATER_MILLIS) }

    fun check() = submit {
        update { it.copy(working = true, progress = null, status = "update_checking") }
        // Any failure ends the check, including a missing feed or a non-200 answer; only a failed
        // signature gets its own status.
        val release = runCatching { fetchRelease() }.getOrElse { error ->
            update { it.copy(working = false, status = if (error is SignatureException) "update_signature_failed" else "update_check_failed") }
            return@submit
        }
        if (!release.newerThan(version)) {
            // Clearing release and ready drops an offer or a downloaded package left by an earlier
            // check.
            update { it.copy(working = false, status = "update_current", release = null, ready = null) }
            return@submit
        }
        update { it.copy(working = false, status = "update_available", release = release) }
        // download only queues a task, which runs on the same thread after this one finishes, so
        // it sees the release set just above.
        if (state.automatic) download()
    }

    fun download() = submit {
        val release = state.release ?: return@submit
        update { it.copy(working = true, progress = 0, status = "update_downloading") }
        directory.mkdirs()
        // Version 2.4.0 of the msi package, for example, is saved as a file ending in -2.4.0.msi;
        // a rerun overwrites it.
        val target = File(directory, "bitcaller-${release.version}.${type.key}")
        val status = runCatching {
            val response = http.send(request(base().resolve(release.file)), HttpResponse.BodyHandlers.ofInputStream())
            // Any status other than 200 throws, which becomes update_download_failed.
            check(response.statusCode() == 200)
            // The value is -1 when the server sends no length; progress then stays at 0 until the
            // end.
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
            val digest = MessageDigest.getInstance("SHA-256")
            response.body().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // For example, 32768 of 65536 bytes gives 50; the clamp keeps a body
                        // longer than the stated length at 100.
                        if (total > 0) update { it.copy(progress = (done * 100 / total).toInt().coerceIn(0, 100)) }
                    }
                }
            }
            // Compares the lower-case hex digest with the description's sha256, which fetchRelease
            // already lower-cased; null means the package is good.
            if (digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) null else "update_hash_failed"
        }.getOrDefault("update_download_failed")
        // A mismatched or partial file is removed so that ready never points at it.
        if (status != null) target.delete()
        update { it.copy(working = false, progress = null, status = status ?: "update_ready", ready = target.takeIf { status == null }) }
    }

    /** The installer has been started; it replaces the program once it exits. */
    fun installStarted() = update { it.copy(working = true) }

    private fun fetchRelease(): UpdateRelease {
        val response = http.send(request(base().resolve(DESCRIPTION)), HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() == 200)
        // Properties parsing unescapes values, so the signature covers the decoded text.
        val values = Properties().apply { load(response.body().reader()) }
        // The signed text is every property but signature, sorted by name, each as a name=value
        // line ending in a newline. For example, msi, sha256 and version come out in that order.
        // Any added, removed or changed property breaks verification.
        val signed = values.stringPropertyNames().filter { it != "signature" }.sorted()
            .joinToString("") { "$it=${values.getProperty(it)}\n" }
        if (!verified(signed, values.getProperty("signature"))) throw SignatureException()
        val sha256 = values.getProperty("sha256").orEmpty().lowercase()
        // A hash that is not 64 hex digits fails the check like any other error.
        require(Regex("[0-9a-f]{64}").matches(sha256))
        // This installation's file is listed under its package key, such as msi.
        val file = requireNotNull(values.getProperty(type.key))
        // The key notes.en becomes en, which is how UpdateRelease.notes looks it up.
        val notes = values.stringPropertyNames().filter { it.startsWith("notes.") }.associate { it.removePrefix("notes.") to values.getProperty(it) }
        return UpdateRelease(requireNotNull(values.getProperty("version")), sha256, file, notes)
    }

    private fun verified(message: String, signature: String?): Boolean {
        val key = RELEASE_KEY ?: return false
        if (signature == null) return false
        return runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(message.toByteArray(Charsets.UTF_8))
                // The signature is standard Base64; a decoding error counts as not verified.
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
    }

    /**
     * A trailing slash keeps resolve inside the folder. With a feed path of /feed,
     * release.properties resolves to /feed/release.properties rather than /release.properties.
     */
    private fun base(): URI = requireNotNull(feed).let { if (it.path.endsWith("/")) it else URI.create("$it/") }

    /**
     * Each request gets five minutes to answer.
     */
    private fun request(uri: URI) = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).GET().build()

    /**
     * A missing file, or any value other than exactly true or false, leaves updates automatic.
     */
    private fun readAutomatic(): Boolean =
        File(directory, PREFERENCES).takeIf(File::isFile)?.let { file ->
            Properties().apply { file.reader().use(::load) }.getProperty("automatic")?.toBooleanStrictOrNull()
        } ?: true

    private fun submit(action: () -> Unit) {
        // An exception thrown by a task is dropped, so the state keeps whatever that task last
        // set.
        worker.execute { runCatching(action) }
    }

    /**
     * Synchronized because the worker and the callers of later and installStarted change the state
     * concurrently. Each listener gets the new state on the thread that made the change.
     */
    @Synchronized
    private fun update(change: (UpdateState) -> UpdateState) {
        state = change(state)
        val next = state
        listeners.forEach { it(next) }
    }

    private class SignatureException : Exception()

    companion object {
        const val FEED_PROPERTY = "bitcaller.update.feed"
        private const val DESCRIPTION = "release.properties"
        private const val PREFERENCES = "update.properties"
        private const val RESULT = "install-result"
        private const val LATER_MILLIS = 24L * 60 * 60 * 1000

        /** The key releases are signed with (Ed25519). It is not part of this source tree, so every release is refused. */
        private val RELEASE_KEY: PublicKey? = null
    }
}
