/*
 * Shows a one-time desktop integration prompt as Compose dialogs, and draws nothing while a call
 * is in progress. On platforms other than Windows, a single dialog installs or declines through
 * the platform installation object. On Windows, a first-run notice about the firewall and default
 * apps stays up until a marker file exists, and only then does a yes/no integration dialog appear.
 * All file and installation work runs on Dispatchers.IO inside runCatching. A shared working flag
 * disables the buttons and ignores repeated clicks until that work ends, and an error flag swaps
 * the body for the failure text.
 */
package pl.aldemex.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks whether the desktop installation should be performed; on Windows shows the Windows prompt instead. */
@Composable
fun DesktopInstallationPrompt(model: DesktopModel) {
    // Windows takes its own two-step flow, and the early return means none of the state below is
    // created for it.
    if (DesktopPlatforms.current is WindowsDesktopPlatform) {
        WindowsIntegrationPrompt(model)
        return
    }

    val installation = remember { DesktopPlatforms.current.installation }
    // shouldAsk is read only on first composition, and the remembered result decides visibility
    // from then on.
    val visible = remember { mutableStateOf(installation.shouldAsk()) }
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // While a call is active, visible is left unchanged, so an unanswered prompt comes back after
    // the call ends.
    if (!visible.value || model.call.inCall) return
    val text = model.text

    // Ignored while an install is running; a failing decline is swallowed and the dialog still
    // closes, unlike a failing install.
    fun dismiss() {
        if (working.value) return
        runCatching { installation.decline() }
        visible.value = false
    }

    fun install() {
        if (working.value) return
        working.value = true
        scope.launch {
            // The exception is captured in the Result, so the coroutine does not fail. working is
            // reset before the result is handled, so after a failure the buttons re-enable for a
            // retry while the error text stays visible.
            val result = withContext(Dispatchers.IO) { runCatching { installation.install() } }
            working.value = false
            result
                .onSuccess {
                    visible.value = false
                    model.showSuccess("desktop_install_done")
                }
                .onFailure { error.value = true }
        }
    }

    // Confirming through the dialog itself also installs, and any dismiss request declines.
    DesktopDialog(
        onDismissRequest = ::dismiss,
        confirmButton = {
            TextButton(onClick = ::install, enabled = !working.value) { installLabel(text) }
        },
        dismissButton = {
            TextButton(onClick = ::dismiss, enabled = !working.value) { CancelLabel(text) }
        },
        title = { Text(text["desktop_install_question"]) },
        text = { Text(text[if (error.value) "desktop_install_failed" else "desktop_install_detail"]) },
        onConfirm = ::install,
    )
}

@Composable
private fun WindowsIntegrationPrompt(model: DesktopModel) {
    val platform = DesktopPlatforms.current as WindowsDesktopPlatform
    val installation = remember { platform.installation }
    // Only the existence of this file in the config directory decides whether the first-run notice
    // is shown.
    val notice = remember { platform.paths.config.resolve("windows-first-run-seen") }
    val notificationNoticeVisible = remember { mutableStateOf(!Files.exists(notice)) }
    val installationPromptVisible = remember { mutableStateOf(installation.shouldAsk()) }
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only the exact value "pl" selects the Polish texts; any other language gets English.
    val polish = model.settings.language == "pl"

    if (model.call.inCall) return
    // Once the notice is acknowledged and the integration question is answered, nothing is drawn.
    if (!notificationNoticeVisible.value && !installationPromptVisible.value) return

    // The notice always comes first, and its trailing return keeps the integration dialog hidden
    // until the notice is acknowledged.
    if (notificationNoticeVisible.value) {
        fun acknowledge() {
            if (working.value) return
            working.value = true
            scope.launch {
                // Writes the marker file so the first-run notice is not shown again.
                val acknowledged =
                    withContext(Dispatchers.IO) {
                        runCatching {
                            // The parent directory is created so that createFile does not fail
                            // when the config directory is missing. The exists check keeps a
                            // repeat acknowledge from failing on a file that is already there.
                            notice.parent?.createDirectories()
                            if (!notice.exists()) notice.createFile()
                        }
                    }
                working.value = false
                // The same error flag is shared with the integration dialog, so a successful
                // acknowledge clears any earlier failure text.
                error.value = acknowledged.isFailure
                if (acknowledged.isSuccess) notificationNoticeVisible.value = false
            }
        }

        DesktopDialog(
            onDismissRequest = ::acknowledge,
            confirmButton = {
                TextButton(onClick = ::acknowledge, enabled = !working.value) { okLabel(model) }
            },
            title = { Text(if (polish) "bitCaller w systemie Windows" else "bitCaller on Windows") },
            text = {
                Text(
                    if (error.value) {
                        model.text["desktop_install_failed"]
                    } else if (polish) {
                        "Jeśli Zapora Windows zapyta o dostęp, zezwól na połączenia w zaufanej sieci prywatnej. " +
                            "Nie wyłączaj zapory. Odmowa lub zasady firmy mogą uniemożliwić rozmowy — skontaktuj się z administratorem. " +
                            "bitCaller nie zmienia reguł zapory.\n\n" +
                            "W Ustawieniach Windows → Aplikacje → Domyślne aplikacje możesz wybrać bitCaller do linków tel: i sip: po dodaniu integracji."
                    } else {
                        "If Windows Firewall asks for access, allow connections on a trusted private network. " +
                            "Keep the firewall enabled. Denial or company policy may prevent calls; contact your administrator. " +
                            "bitCaller does not change firewall rules.\n\n" +
                            "After enabling integration, choose bitCaller for tel: and sip: links in Windows Settings → Apps → Default apps."
                    },
                )
            },
            onConfirm = ::acknowledge,
        )
        return
    }

    // Unlike dismiss on other platforms, a failing decline here keeps the dialog open and shows
    // the error, so the question is asked again.
    fun decide(accept: Boolean) {
        if (working.value) return
        working.value = true
        scope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    if (accept) runCatching { installation.install() } else runCatching { installation.decline() }
                }
            working.value = false
            error.value = result.isFailure
            if (result.isSuccess) installationPromptVisible.value = false
        }
    }

    // Closing the dialog by any dismiss request counts as a decline, not as ignoring the question.
    DesktopDialog(
        onDismissRequest = { decide(false) },
        confirmButton = {
            TextButton(onClick = { decide(true) }, enabled = !working.value) { yesLabel(model) }
        },
        dismissButton = {
            TextButton(onClick = { decide(false) }, enabled = !working.value) { noLabel(model) }
        },
        title = { Text(if (polish) "Dodać integrację z Windows?" else "Add Windows integration?") },
        text = {
            Text(
                if (error.value) {
                    model.text["desktop_install_failed"]
                } else if (polish) {
                    "Dodaj skrót w menu Start i obsługę linków bitcaller:. Są potrzebne do przycisków powiadomień. " +
                        "bitCaller pojawi się też jako dostępny wybór dla tel: i sip: w Domyślnych aplikacjach. " +
                        "Autostart włączysz osobno w ustawieniach. Wersję przenośną pozostaw w stałym miejscu."
                } else {
                    "Add a Start menu shortcut and bitcaller: links for notification actions. bitCaller will also be offered " +
                        "for tel: and sip: in Default apps. Enable autostart separately in settings. Keep a portable copy in a permanent location."
                },
            )
        },
        onConfirm = { decide(true) },
    )
}

/**
 * Each button label is a lookup of a fixed key in the model's text table.
 */
@Composable private fun installLabel(text: DesktopText) = Text(text["desktop_install"])
@Composable private fun okLabel(model: DesktopModel) = Text(model.text["ac_ok"])
@Composable private fun yesLabel(model: DesktopModel) = Text(model.text["pr_yes"])
@Composable private fun noLabel(model: DesktopModel) = Text(model.text["pr_no"])
