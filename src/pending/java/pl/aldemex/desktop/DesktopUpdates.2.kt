package pl.aldemex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import pl.aldemex.sip.ui.UpdatePanel
import pl.aldemex.sip.ui.rememberUpdateState

internal fun desktopCanInstallUpdate(
    windows: Boolean,
    appImage: String?,
    launcher: Path?,
    executable: (Path) -> Boolean = { Files.isExecutable(it) },
): Boolean = when {
    // On Windows, self-install requires an absolute launcher path that windowsMsiInstallation
    // accepts; a null or relative path disables it.
    windows -> launcher?.isAbsolute == true && launcher.windowsMsiInstallation()
    appImage != null -> {
        val image = File(appImage)
        // An AppImage is replaced in place, so both the image file and its directory must be
        // writable.
        image.isAbsolute && image.isFile && image.canWrite() && image.parentFile.canWrite()
    }

    else -> launcher?.toAbsolutePath()?.normalize() == Path.of("/usr/bin/bitcaller") &&
        listOf("/usr/bin/bitcaller", "/usr/bin/pkexec", "/usr/bin/apt").all { executable(Path.of(it)) }
}

/**
 * Removes the app's own audio and integration variables and the AppImage runtime variables so the
 * update process does not inherit them.
 */
internal fun prepareUpdateEnvironment(environment: MutableMap<String, String>) {
    environment.keys.removeAll {
        it.startsWith("BITCALLER_AUDIO") ||
                it == "BITCALLER_AEC" ||
                it == "BITCALLER_INTEGRATION_FAILED"
    }
    listOf("APPIMAGE", "APPDIR", "ARGV0", "OWD", "LD_LIBRARY_PATH").forEach(environment::remove)
}

@Composable
internal fun DesktopUpdatePanel(
    model: DesktopModel,
    settings: Boolean = false,
    install: (() -> Unit)? = LocalUpdateInstall.current,
) {
    val updates = model.updates.controller
    val state = rememberUpdateState(updates)
    // Failures to open the browser are swallowed; the lambda returns Unit so it fits the callback
    // types.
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
                // Without install support the button opens the downloads page; a ready update is
                // installed, otherwise a download starts.
                when {
                    !model.updates.canInstall -> openDownloads()
                    state.ready != null -> install?.invoke()
                    else -> updates.download()
                }
            }
        },
        onDownloads = openDownloads,
        update = !model.updates.canInstall,
    )
}

/**
 * Defaults to null, in which case a ready update has no installer to invoke.
 */
internal val LocalUpdateInstall = staticCompositionLocalOf<(() -> Unit)?> { null }
