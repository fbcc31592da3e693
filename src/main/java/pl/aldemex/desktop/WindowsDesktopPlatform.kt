/*
 * Implements the desktop platform contract for Windows by sending paths, audio, autostart, shell
 * integration, single-instance handling, file dialogs, links, notifications, tray, network and
 * startup through one lazily built WindowsSystem. Path getters are recomputed on every access from
 * Windows known folders, so they always reflect what the native layer reports. Installation state
 * comes either from an MSI-managed launcher or from a small decision file in the config folder.
 * initialize() redirects java.io.tmpdir and skiko.data.path into per-session runtime and cache
 * folders, so only code that reads those properties afterwards sees the change.
 */
package pl.aldemex.desktop

import java.awt.KeyboardFocusManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WindowsDesktopPlatform(
    private val systemFactory: () -> WindowsSystem = {
        WindowsSystem(WindowsNativeApi(Path.of(System.getProperty("bitcaller.platform.path", ""))))
    }
) : DesktopPlatform {
    // The native layer is built on first use, so constructing the platform never loads it.
    val system: WindowsSystem by lazy(systemFactory)
    override val paths = object : PlatformPaths {
        override val config get() = system.knownFolder(WindowsSystem.ROAMING).resolve("bitCaller")
        override val data get() = system.knownFolder(WindowsSystem.LOCAL).resolve("bitCaller")
        override val state get() = data.resolve("state")
        override val cache: Path get() = data.resolve("cache")
        // The folder is keyed by the session id, so each Windows session gets its own runtime
        // directory under the same data folder.
        override val runtime get() = data.resolve("runtime/session-${system.api.sessionId()}")
        override val recordings get() = system.knownFolder(WindowsSystem.DOCUMENTS).resolve("bitCaller")
        override val downloads get() = system.knownFolder(WindowsSystem.DOWNLOADS)
    }
    override val windows = true
    override val discoveryUnavailableMessage = "desktop_windows_lan_unavailable"
    // The first three callbacks call system.initialize() before touching native audio, while the
    // privacy settings callback goes straight to the API.
    override val audio: AudioPlatform = WindowsAudioPlatform(microphone = {
            system.initialize()
            WindowsMicrophoneNativeApi()
        }, ringOutputs = { settings: DesktopSettings ->
            system.initialize()
            WindowsAudioNative.ringOutputs(settings.ringDevice, settings.ringAlsoSpeaker).toList()
        }, accessDenied = {
            system.initialize()
            WindowsAudioNative.captureAccessDenied(it)
        }, openPrivacySettings = { system.api.openMicrophonePrivacySettings() })
    override fun discovery(changed: (DesktopDiscoveryState) -> Unit): DiscoveryPlatform = UnavailableDiscovery(changed)
    // check throws IllegalStateException when the property is relative or does not point to a
    // regular file. Both available() methods turn that into a boolean with runCatching.
    private val launcher get(): Path {
        val value = Path.of(System.getProperty("bitcaller.launcher", ""))
        check(value.isAbsolute && Files.isRegularFile(value)) { "Installed Windows launcher unavailable" }
        return value
    }
    override val startup = object : AutostartPlatform {
        override fun available() = runCatching { launcher }.isSuccess
        override fun enabled() = system.autostartEnabled()
        override fun setEnabled(enabled: Boolean) = system.setAutostart(enabled, launcher)
    }
    override val installation = object : InstallationPlatform {
        // The file holds "installed" or "declined". If it is missing, the user has not decided
        // yet.
        private val decision get() = paths.config.resolve("windows-integration-decision")
        private fun managed() = windowsMsiInstallation(launcher)
        override fun available() = runCatching { launcher }.isSuccess
        // An MSI-managed launcher counts as installed whatever the decision file says.
        override fun installed() = managed() ||
            Files.exists(decision) && Files.readString(decision) == "installed"
        override fun shouldAsk() = !managed() && !Files.exists(decision)
        override fun decline() = save("declined")
        // The value is written to a temp file in the same folder and then moved over the decision
        // file, so readers see either the old or the new content. After a successful move,
        // deleteIfExists finds nothing. If the write or move fails, it removes the leftover temp
        // file.
        private fun save(value: String) {
            DesktopPrivateFiles.createDirectories(paths.config)
            val temp = DesktopPrivateFiles.createTempFile(paths.config, ".integration-", ".tmp")
            try {
                Files.writeString(temp, value)
                Files.move(temp, decision, StandardCopyOption.REPLACE_EXISTING)
            } finally {
                Files.deleteIfExists(temp)
            }
        }
        // Re-applies integration only when the user chose to install. Every path returns false.
        override fun refreshIfInstalled(): Boolean {
            if (managed()) return false
            if (Files.exists(decision) && Files.readString(decision) == "installed") system.installIntegration(
                launcher
            )
            return false
        }

        // For MSI installs, shell integration and the decision file are skipped.
        override fun install(): Path {
            if (managed()) return launcher
            system.installIntegration(launcher)
            save("installed")
            return launcher
        }
    }
    // The default config root reuses paths.runtime. Any other root gets its own
    // runtime/session-<id> folder beneath it.
    override val instance = InstancePlatform { root, args, receive ->
        val directory = if (root == paths.config) paths.runtime
        else root.resolve("runtime/session-${system.api.sessionId()}")
        WindowsInstance.acquire(directory, args, receive, instanceHandler(system)) {
            system.api.allowForeground(
                it
            )
        }
    }
    override val files = object : FileDialogPlatform {
        override suspend fun choose(
            mode: DesktopFileDialogs.Mode,
            text: DesktopText,
            title: String,
            name: String
        ): Path? {
            // The downloads lookup runs on the IO dispatcher because it resolves a known folder
            // through the native layer.
            val directory = withContext(Dispatchers.IO) { paths.downloads }
            // SAVE uses windowsSaveFile. OPEN and FOLDER fall through to the Swing chooser below.
            if (mode == DesktopFileDialogs.Mode.SAVE) return windowsSaveFile(
                title,
                name,
                directory
            )
            val chooser = desktopFileChooser(text).apply {
                dialogTitle = title
                currentDirectory = directory.toFile()
                if (name.isNotBlank()) selectedFile = directory.resolve(name).toFile()
                if (mode == DesktopFileDialogs.Mode.FOLDER) fileSelectionMode =
                    JFileChooser.DIRECTORIES_ONLY
                if (mode == DesktopFileDialogs.Mode.OPEN) fileFilter =
                    FileNameExtensionFilter("vCard / CSV", "vcf", "csv")
            }
            // The currently active window, if any, becomes the dialog's parent.
            val result = chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)
            return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
        }
    }
    override val links = object : LinkPlatform {
        override fun launchArguments(arguments: Array<String>) =
            arguments.also { DesktopInstance.validateArguments(it) }
        override fun activate(token: String?) {
            system.api.activateWindow()
        }
        override fun notification(uri: String) = WindowsNotificationActions.dispatch(uri)
    }
    override fun lifecycle(): LifecycleEvents {
        system.initialize()
        return WindowsLifecycleEvents(WindowsLifecycleNative)
    }
    override fun secrets(): SecretStore =
        WindowsCredentialStore(system.api)
    override fun notifications(action: (Pair<String, Long>, String, String?) -> Unit): IncomingNotifications =
        WindowsNotification(system, action)
    override fun tray(
        action: (String) -> Unit,
        availability: (Boolean) -> Unit
    ): TrayPlatform =
        WindowsTray(action, availability)
    // The native result must have exactly 5 elements. For example, a prefix of "24" passes, while
    // "33" or a non-number makes the non-local return yield an empty DesktopNetwork(). The third
    // value must be 1, 3 or 4.
    override fun network(): DesktopNetwork =
        system.api.network().takeIf { it.size == 5 }?.let {
            DesktopNetwork(
                it[0],
                it[1].toIntOrNull()?.takeIf { value -> value in 0..32 } ?: return DesktopNetwork(),
                it[2].toIntOrNull()?.takeIf { value -> value in setOf(1, 3, 4) }
                    ?: return DesktopNetwork(),
                it[3],
                it[4]
            )
        } ?: DesktopNetwork()
    // A failure to set the system look and feel is ignored. Both folders are created and protected
    // before the properties point at them.
    override fun initialize() {
        system.initialize()
        runCatching {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        }
        val temporary = paths.runtime.resolve("tmp")
        val renderer = paths.cache.resolve("skiko")
        listOf(temporary, renderer).forEach {
            Files.createDirectories(it)
            system.protectPath(it, directory = true)
        }
        System.setProperty("java.io.tmpdir", temporary.toString())
        System.setProperty("skiko.data.path", renderer.toString())
    }
}
