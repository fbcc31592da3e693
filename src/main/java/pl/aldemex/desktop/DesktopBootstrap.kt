/*
 * Starts the app as a supervising parent process: it builds the Linux font cache, initializes the
 * platform and takes the single-instance lock, then relaunches the JVM as a child running MainKt.
 * When acquire returns null, the parent only shows an installation notice and returns. Launch
 * arguments, the first set and any delivered later through the instance callback, wait in a
 * bounded queue that a daemon thread writes to the child's stdin. A shutdown hook stops the child
 * gently, then forcibly after 35 seconds, and any failure ends the process with exit code 1.
 */
package pl.aldemex.desktop

import java.awt.GraphicsEnvironment
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JOptionPane
import kotlin.system.exitProcess

object DesktopBootstrap {
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            initializeFontCache()
            val platform = DesktopPlatforms.current
            platform.initialize()
            // runCatching keeps an integration failure from stopping startup; it is reported later
            // through the notice or the child's environment.
            val integration = runCatching { platform.installation.refreshIfInstalled() }
            val integrationFailed = integration.isFailure
            val launchArguments = platform.links.launchArguments(args)
            // Capacity is 32: when 32 argument sets wait unread, offer returns false and the
            // callback throws through error.
            val pending = LinkedBlockingQueue<Array<String>>(32)
            val acquired = platform.instance.acquire(
                DesktopStore.defaultConfigRoot(),
                launchArguments
            ) { pending.offer(it) || error("Too many pending links") }
            if (acquired == null) {
                forwardedInstallationNotice(
                    imageChanged = integration.getOrNull() ?: false,
                    failed = integrationFailed
                )?.let(::showInstallationNotice)
                return
            }
            // The instance handle stays held for the child's whole run and is closed when use
            // ends, on exceptions too.
            acquired.use {
            // The first launch's own arguments go through the same queue as forwarded ones, so the
            // child receives every set over stdin.
            pending.add(launchArguments)
            val store = DesktopStore()
            // With the aufile backend, the saved settings load unchanged; otherwise the
            // echo-cancellation default is set up from the platform's audio default.
            val settings = if (System.getenv("BITCALLER_AUDIO") == "aufile") store.loadSettings() else store.initializeEchoCancellationDefault(platform.audio::echoDefault)
            val executable = if (platform is WindowsDesktopPlatform) "javaw.exe" else "java"
            val command = mutableListOf(
                Path.of(System.getProperty("java.home"), "bin", executable).toString(),
                "-Xmx768m",
                "-Dbitcaller.bootstrapped=true",
                "-Djava.library.path=${System.getProperty("java.library.path")}",
                "-Djava.io.tmpdir=${System.getProperty("java.io.tmpdir")}",
                "-Djava.util.prefs.userRoot=${System.getProperty("java.util.prefs.userRoot", DesktopStore.defaultConfigRoot().resolve("java").toString())}",
                "-Dskiko.data.path=${System.getProperty("skiko.data.path", DesktopStore.defaultConfigRoot().resolve("skiko").toString())}",
                "-cp", System.getProperty("java.class.path"),
                "pl.aldemex.desktop.MainKt"
            )
            // Each property that is set is inserted at index 1, right after the executable, so it
            // stays ahead of the class name; later keys end up before earlier ones.
            listOf("bitcaller.native.path", "bitcaller.platform.path", "bitcaller.launcher",
                "bitcaller.transcription.helper", "bitcaller.update.feed").forEach { key ->
                System.getProperty(key)?.let { command.add(1, "-D$key=$it") }
            }
            // The child's stdout and stderr go to this process's streams, while stdin stays a pipe
            // for the forwarder.
            val builder = ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
            val environment = builder.environment()
            if (integrationFailed) environment["BITCALLER_INTEGRATION_FAILED"] = "1"
            // putIfAbsent keeps a backend already set in the inherited environment.
            environment.putIfAbsent("BITCALLER_AUDIO", platform.audio.backend)
            if (platform is WindowsDesktopPlatform) environment["BITCALLER_AEC"] = if (settings.echoCancellation) "1" else "0"
            if (environment["BITCALLER_AUDIO"] != "aufile") {
                // Devices already set in the environment win over the saved settings.
                environment["BITCALLER_AUDIO_INPUT"] = environment["BITCALLER_AUDIO_INPUT"] ?: settings.inputDevice
                environment["BITCALLER_AUDIO_OUTPUT"] = environment["BITCALLER_AUDIO_OUTPUT"] ?: settings.outputDevice
            }
            val child = builder.start()
            // The thread blocks on take; interruption or a closed pipe throws, and the swallowed
            // exception ends the loop.
            val forwarder = Thread({
                try {
                    DataOutputStream(child.outputStream).use { output ->
                        while (!Thread.currentThread().isInterrupted) {
                            val launch = pending.take()
                            // For every launch except exactly the single --background argument,
                            // Windows is asked to let the child come to the foreground; a failure
                            // there does not stop forwarding.
                            if (platform is WindowsDesktopPlatform &&
                                !launch.contentEquals(arrayOf("--background"))
                            ) runCatching { platform.system.api.allowForeground(child.pid()) }
                            DesktopInstance.writeArguments(output, launch)
                        }
                    }
                } catch (_: Exception) {
                }
            }, "bitcaller-bootstrap-forward").apply { isDaemon = true; start() }
            val childShutdown = Thread({
                child.destroy()
                if (!child.waitFor(35L, TimeUnit.SECONDS)) child.destroyForcibly().waitFor()
            }, "desktop-bootstrap-stop")
            Runtime.getRuntime().addShutdownHook(childShutdown)
            // The hook is removed once the child has exited, so a normal exit does not destroy it
            // again; a nonzero status fails check and leads to exit code 1.
            val status = try { child.waitFor() } finally {
                forwarder.interrupt()
                Runtime.getRuntime().removeShutdownHook(childShutdown)
            }
            check(status == 0) { "Desktop process did not exit cleanly" }
            }
        } catch (error: Throwable) {
            // Only DesktopInstanceUnavailable shows its own message, also in a dialog whose
            // failure is ignored; every other error prints the generic line.
            if (error is DesktopInstanceUnavailable) {
                System.err.println("bitCaller: ${error.message}")
                runCatching { JOptionPane.showMessageDialog(null, error.message, "bitCaller", JOptionPane.ERROR_MESSAGE) }
                exitProcess(1)
            }
            System.err.println("bitCaller: could not start; check local settings, Java and native library.")
            exitProcess(1)
        }
    }

    private var fontCacheInitialized = false

    @Synchronized
    internal fun initializeFontCache() {
        if (fontCacheInitialized || !System.getProperty("os.name", "").startsWith("Linux")) return
        val originalHome = requireNotNull(System.getProperty("user.home"))
        // XDG_CACHE_HOME counts only when absolute: with /tmp/c the home becomes
        // /tmp/c/bitcaller/java-home, while a relative value falls back to ~/.cache.
        val cacheRoot = System.getenv("XDG_CACHE_HOME")?.let { Path.of(it) }?.takeIf(Path::isAbsolute)
            ?: Path.of(originalHome, ".cache")
        val home = cacheRoot.resolve("bitcaller/java-home").apply { Files.createDirectories(this) }
        Class.forName("java.awt.Toolkit")
        try {
            // Build the font list while user.home points at the cache directory.
            System.setProperty("user.home", home.toString())
            // Reading allFonts forces the font list to be built now, under the swapped home.
            GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts
        } finally { System.setProperty("user.home", originalHome) }
        fontCacheInitialized = true
    }

    /**
     * Failure wins: failed true gives desktop_install_failed even if imageChanged is true; both
     * false gives null and no notice.
     */
    internal fun forwardedInstallationNotice(imageChanged: Boolean, failed: Boolean): String? =
        if (failed) "desktop_install_failed" else if (imageChanged) "desktop_update_saved" else null

    /**
     * Settings are loaded only to pick the language; the failure key gets a warning icon, others
     * an information icon, with one OK button.
     */
    private fun showInstallationNotice(key: String) {
        val text = DesktopText.install(DesktopStore().loadSettings().language)
        JOptionPane.showOptionDialog(
            null,
            text[key],
            "bitCaller ${DesktopRelease.version}",
            JOptionPane.DEFAULT_OPTION,
            if (key == "desktop_install_failed") JOptionPane.WARNING_MESSAGE else JOptionPane.INFORMATION_MESSAGE,
            null,
            arrayOf(text["ac_ok"]),
            text["ac_ok"]
        )
    }
}
