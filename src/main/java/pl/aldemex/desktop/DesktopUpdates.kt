/*
 * Picks the update package kind from the host and drives an UpdateController whose downloads land
 * under the config root. It then hands a ready package to a detached PowerShell or shell script,
 * which waits for this process and its parent to exit, rechecks the SHA-256, installs the package
 * and relaunches the app. desktopCanInstallUpdate gates verifyReady, install and the Compose
 * panel. When installation is impossible, the panel opens the downloads page instead. On failure,
 * the scripts write a marker into an install-result file beside the package.
 */
package pl.aldemex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import pl.aldemex.sip.ui.UpdatePanel
import pl.aldemex.sip.ui.rememberUpdateState
import pl.aldemex.sip.update.UpdateController
import pl.aldemex.sip.update.UpdatePackage

class DesktopUpdates {
    /**
     * The system property wins over the environment variable, and a blank value counts as absent.
     * On Windows this is the relaunch target. On Debian installs it must normalize to
     * /usr/bin/bitcaller.
     */
    private val launcher: Path? = (System.getProperty("bitcaller.launcher") ?: System.getenv("BITCALLER_LAUNCHER"))
        ?.takeIf(String::isNotBlank)?.let(Path::of)
    /**
     * Branch order matters: Windows yields MSI even if APPIMAGE happens to be set.
     */
    val type: UpdatePackage = when {
        DesktopPlatforms.current.windows -> UpdatePackage.MSI
        System.getenv("APPIMAGE") != null -> UpdatePackage.APPIMAGE
        else -> UpdatePackage.DEB
    }
    val controller = UpdateController(type, DesktopRelease.version, null, DesktopStore.defaultConfigRoot().resolve("updates").toFile())
    /**
     * This is recomputed on every read because the environment and file permissions can change
     * while the app runs.
     */
    val canInstall get() = desktopCanInstallUpdate(
        DesktopPlatforms.current.windows,
        System.getenv("APPIMAGE"),
        launcher,
    )

    fun start() {
        controller.cleanup()
        controller.start()
    }

    /**
     * Every failed condition throws IllegalStateException. The hash comparison is case-sensitive
     * against lowercase hex, so release.sha256 must be lowercase.
     */
    fun verifyReady(): File {
        check(canInstall)
        val state = controller.state
        val ready = checkNotNull(state.ready)
        val release = checkNotNull(state.release)
        check(release.newerThan(DesktopRelease.version))
        check(hash(ready) == release.sha256)
        return ready
    }

    fun install(verified: File) {
        check(canInstall)
        val state = controller.state
        val ready = checkNotNull(state.ready)
        val release = checkNotNull(state.release)
        check(release.newerThan(DesktopRelease.version))
        // The checks are repeated because controller state may change after verifyReady. This
        // compares File paths, not contents; the scripts hash the package again before installing.
        check(ready == verified)
        // Without a parent process this yields 0, and both scripts skip waiting on a zero id.
        val parent = ProcessHandle.current().parent().map { it.pid() }.orElse(0L)
        val pid = ProcessHandle.current().pid()
        val root = controller.directory
        if (type == UpdatePackage.MSI) {
            val target = checkNotNull(launcher).toFile()
            val script = File(root, "install.ps1")
            // The BOM makes Windows PowerShell read the script as UTF-8 rather than the ANSI code
            // page, so non-ASCII paths survive.
            script.writeText("\uFEFF${windowsScript(ready, target, release.sha256, pid, parent)}")
            // The process is started but never awaited, so it outlives this JVM. Its combined
            // output goes to installer.log.
            val builder = ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                script.path,
            ).redirectOutput(File(root, "installer.log")).redirectErrorStream(true)
            prepareUpdateEnvironment(builder.environment())
            builder.start()
        } else {
            val target = if (type == UpdatePackage.APPIMAGE) {
                File(checkNotNull(System.getenv("APPIMAGE")))
            } else {
                File("/usr/bin/bitcaller")
            }
            // NOFOLLOW_LINKS rejects a symlinked target, so the script never replaces a link.
            check(target.isAbsolute && Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS))
            if (type == UpdatePackage.APPIMAGE) {
                // The directory must be writable because the script creates its staging file next
                // to the target and moves it over the target.
                check(target.canWrite() && target.parentFile.canWrite())
            } else {
                check(File("/usr/bin/pkexec").canExecute() && File("/usr/bin/apt").canExecute())
            }
            val script = File(root, "install.sh")
            script.writeText(linuxScript)
            // The positional arguments must stay in this order to match $1 to $6 in linuxScript.
            val builder = ProcessBuilder(
                "/bin/sh",
                script.path,
                pid.toString(),
                parent.toString(),
                type.name,
                ready.path,
                target.path,
                release.sha256,
            ).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .redirectOutput(File(root, "installer.log")).redirectErrorStream(true)
            prepareUpdateEnvironment(builder.environment())
            builder.start()
        }
        // This runs only if starting the process did not throw.
        controller.installStarted()
    }

    companion object {
        /**
         * The file is streamed in 64 KiB chunks, so large packages are never loaded whole. Each
         * byte becomes two lowercase hex digits (0x0a gives "0a"), for 64 characters in total.
         */
        fun hash(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * This wraps the value in a single-quoted PowerShell literal and doubles embedded quotes,
         * so it's becomes 'it''s' and no variable expansion occurs.
         */
        private fun ps(value: String) = "'${value.replace("'", "''")}'"

        /**
         * For each positive pid, the script waits up to 60 seconds and aborts if the process is
         * still alive. msiexec runs passively without restart, and exit codes 0 and 3010 count as
         * success. On success the package is deleted; on any error the script writes
         * update_install_failed to install-result and relaunches the launcher if it exists. The
         * script always deletes itself.
         */
        internal fun windowsScript(file: File, launcher: File, sha: String, pid: Long, parent: Long): String = """
            ${'$'}ErrorActionPreference = 'Stop'
            try {
                foreach (${'$'}processId in @($pid, $parent)) {
                    if (${'$'}processId -gt 0) {
                        Wait-Process -Id ${'$'}processId -Timeout 60 -ErrorAction SilentlyContinue
                        if (Get-Process -Id ${'$'}processId -ErrorAction SilentlyContinue) { throw 'Application still running' }
                    }
                }
                ${'$'}package = ${ps(file.absolutePath)}
                if ((Get-FileHash -Algorithm SHA256 -LiteralPath ${'$'}package).Hash.ToLowerInvariant() -ne ${ps(sha)}) { throw 'Checksum mismatch' }
                ${'$'}installer = Start-Process msiexec.exe -ArgumentList @('/i', ('"' + ${'$'}package + '"'), '/passive', '/norestart', 'REBOOT=ReallySuppress', 'BITCALLER_NO_LAUNCH=1') -Wait -PassThru
                if (${'$'}installer.ExitCode -notin @(0,3010)) { throw 'Installation failed or cancelled' }
                Remove-Item -LiteralPath ${'$'}package -Force
                Start-Process -FilePath ${ps(launcher.absolutePath)}
            } catch {
                'update_install_failed' | Set-Content -LiteralPath ${ps(File(file.parentFile, "install-result").path)}
                if (Test-Path -LiteralPath ${ps(launcher.absolutePath)}) { Start-Process -FilePath ${ps(launcher.absolutePath)} }
            } finally { Remove-Item -LiteralPath ${'$'}PSCommandPath -Force -ErrorAction SilentlyContinue }
        """.trimIndent()

        // Waits for the app to exit, verifies the package checksum, installs it and relaunches the target.
        internal val linuxScript = """
            #!/bin/sh
            set -eu
            umask 077
            child=${'$'}1; parent=${'$'}2; kind=${'$'}3; package=${'$'}4; target=${'$'}5; expected=${'$'}6
            result=${'$'}(dirname "${'$'}package")/install-result
            staging=""
            finish() { [ -z "${'$'}staging" ] || rm -f -- "${'$'}staging"; rm -f -- "${'$'}0"; }
            trap finish EXIT
            count=0
            while kill -0 "${'$'}child" 2>/dev/null || { [ "${'$'}parent" -gt 0 ] && kill -0 "${'$'}parent" 2>/dev/null; }; do
                count=${'$'}((count+1)); [ "${'$'}count" -lt 60 ] || exit 1; sleep 1
            done
            actual=${'$'}(sha256sum -- "${'$'}package"); actual=${'$'}{actual%% *}
            if [ "${'$'}actual" != "${'$'}expected" ]; then
                echo update_hash_failed > "${'$'}result"
                "${'$'}target" </dev/null >/dev/null 2>&1 &
                exit 1
            fi
            if [ "${'$'}kind" = APPIMAGE ]; then
                staging=${'$'}(mktemp "${'$'}(dirname "${'$'}target")/.bitcaller-update.XXXXXX")
                if cp -- "${'$'}package" "${'$'}staging" && chmod 700 "${'$'}staging" && mv -f -- "${'$'}staging" "${'$'}target"; then rm -f -- "${'$'}package"; else echo update_install_failed > "${'$'}result"; fi
            else
                if /usr/bin/pkexec /usr/bin/apt install --yes -- "${'$'}package"; then rm -f -- "${'$'}package"; else echo update_install_failed > "${'$'}result"; fi
            fi
            "${'$'}target" </dev/null >/dev/null 2>&1 &
        """.trimIndent()
    }
}

/**
 * The executable check is a parameter, so callers can substitute it. Only the Debian branch uses
 * it.
 */
internal fun desktopCanInstallUpdate(
    windows: Boolean,
    appImage: String?,
    launcher: Path?,
    executable: (Path) -> Boolean = { Files.isExecutable(it) },
): Boolean = when {
    windows -> launcher?.isAbsolute == true && launcher.windowsMsiInstallation()
    appImage != null -> {
        val image = File(appImage)
        // These are the same conditions that install later enforces before running the AppImage
        // swap.
        image.isAbsolute && image.isFile && image.canWrite() && image.parentFile.canWrite()
    }

    else -> launcher?.toAbsolutePath()?.normalize() == Path.of("/usr/bin/bitcaller") &&
        listOf("/usr/bin/bitcaller", "/usr/bin/pkexec", "/usr/bin/apt").all { executable(Path.of(it)) }
}

/**
 * The installer script, and every process it starts including the relaunched app, inherits this
 * map. The app-specific audio, AEC and integration flags and the AppImage runtime variables are
 * therefore dropped here.
 */
internal fun prepareUpdateEnvironment(environment: MutableMap<String, String>) {
    environment.keys.removeAll {
        it.startsWith("BITCALLER_AUDIO") ||
                it == "BITCALLER_AEC" ||
                it == "BITCALLER_INTEGRATION_FAILED"
    }
    // Removing a key that is absent does nothing, so this is safe on any platform.
    listOf("APPIMAGE", "APPDIR", "ARGV0", "OWD", "LD_LIBRARY_PATH").forEach(environment::remove)
}

/**
 * Connects the shared UpdatePanel to this desktop's controller, text lookup and install callback.
 */
@Composable
internal fun DesktopUpdatePanel(
    model: DesktopModel,
    settings: Boolean = false,
    install: (() -> Unit)? = LocalUpdateInstall.current,
) {
    val updates = model.updates.controller
    val state = rememberUpdateState(updates)
    // The browser launcher is remembered once. runCatching swallows failures such as a missing
    // Desktop browse action, and the trailing Unit keeps the lambda typed () -> Unit.
    val openDownloads = remember { {
        runCatching { Desktop.getDesktop().browse(URI("https://downloads.example/pobierz/")) }
        Unit
    } }
    UpdatePanel(
        state = state,
        version = updates.version,
        language = model.text.languageTag,
        text = remember(model) { { key, value -> model.text.get(key, value) } },
        settings = settings,
        busy = model.updateBusy,
        onCheck = remember(updates) { { updates.check() } },
        onAutomatic = remember(updates) { updates::automatic },
        onLater = remember(updates) { updates::later },
        onInstall = remember(model, state, install, updates) {
            {
                // If the app cannot install, the downloads page opens. If a package is ready, the
                // injected install callback runs, and nothing happens if none was provided.
                // Otherwise a download starts.
                when {
                    !model.updates.canInstall -> openDownloads()
                    state.ready != null -> install?.invoke()
                    else -> updates.download()
                }
            }
        },
        onDownloads = openDownloads,
        downloadOnly = !model.updates.canInstall,
    )
}

/**
 * The default is null, so a ready package only installs when an ancestor provides this local.
 */
internal val LocalUpdateInstall = staticCompositionLocalOf<(() -> Unit)?> { null }
