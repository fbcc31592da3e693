/*
 * Turns an update controller into Compose state and draws the update UI, either as a standalone
 * card or as a section of the settings screen. rememberUpdateState starts from the controller's
 * current state, subscribes for later states, and stops the subscription when the controller
 * changes or the composable leaves. UpdatePanel reads that state: in card mode it draws only when
 * the state says the card should show, while settings mode always shows the title, automatic
 * switch and check button. Release details, the action buttons and a filtered status line are then
 * added below.
 */
package pl.aldemex.sip.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pl.aldemex.sip.update.UpdateController
import pl.aldemex.sip.update.UpdateState

@Composable
fun rememberUpdateState(controller: UpdateController): UpdateState {
    // Keying remember on the controller means a new controller is read fresh from its own current
    // state, rather than keeping the last value of the previous one.
    var state by remember(controller) { mutableStateOf(controller.state) }
    val scope = rememberCoroutineScope()
    DisposableEffect(controller) {
        // Each new state is assigned through the composition's coroutine scope, not directly from
        // inside the observer callback.
        val observation = controller.observe { next ->
            scope.launch { state = next }
        }
        // Closing the observation on dispose, including when the controller key changes, stops
        // callbacks after this scope is gone.
        onDispose { observation.close() }
    }
    return state
}

@Composable
fun UpdatePanel(
    state: UpdateState, version: String, language: String, text: (String, String) -> String,
    settings: Boolean = false, inCall: Boolean = false, busy: Boolean = false, onCheck: () -> Unit,
    onAutomatic: (Boolean) -> Unit, onLater: () -> Unit, onInstall: () -> Unit,
    onDownloads: () -> Unit, now: Long = System.currentTimeMillis(),
    openInstallSettings: (() -> Unit)? = null, downloadOnly: Boolean = false,
) {
    // With [downloadOnly] set the primary button only opens the download page.
    // Nothing is drawn during a call, not even on the settings screen.
    if (inCall) return
    // This one result decides both whether card mode draws anything and whether the release block
    // appears, even on the settings screen.
    val visible = state.showCard(false, now)
    if (!settings && !visible) return
    Column(
        Modifier.fillMaxWidth().testTag(if (settings) "update-settings" else "update-card"),
        Arrangement.spacedBy(4.dp),
        Alignment.Start,
    ) {
        if (settings) {
            Text(text("update_title", ""), style = MaterialTheme.typography.titleMedium)
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top,
            ) {
                Text(text("update_automatic", ""), Modifier.weight(1f))
                Switch(
                    state.automatic, onAutomatic,
                    Modifier.testTag("update-automatic"),
                )
            }
            // The check button uses the same enable rule as the install and later buttons: it is
            // disabled while the state is working or the caller reports busy.
            TextButton(
                onCheck, Modifier.testTag("update-check"), !state.working && !busy,
            ) { Text(text("update_check", "")) }
        }
        // A release alone is not enough; when the card is hidden, settings mode shows only its
        // controls and the status line.
        state.release?.takeIf { visible }?.let { release ->
            Text(
                text("update_available", release.version),
                style = MaterialTheme.typography.titleMedium,
            )
            release.notes(language).takeIf { it.isNotBlank() }?.let { notes ->
                Text(
                    text("update_whats_new", ""),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    notes,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            state.progress?.let { progress ->
                LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth())
                Text("$progress%")
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    if (downloadOnly) onDownloads else onInstall,
                    Modifier.testTag("update-install"), !state.working && !busy,
                ) {
                    val failedStatuses = listOf(
                        "update_download_failed", "update_hash_failed",
                        "update_signature_failed", "update_install_failed",
                    )
                    // Download-only mode wins over a failure, so a status of update_hash_failed
                    // gives update_retry only when downloadOnly is false.
                    val key = when {
                        downloadOnly -> "update_download"
                        state.status in failedStatuses -> "update_retry"
                        else -> "update_action"
                    }
                    Text(text(key, ""))
                }
                TextButton(
                    onLater, Modifier.testTag("update-later"), !state.working && !busy,
                ) { Text(text("update_later", "")) }
            }
        }
        // update_available is never printed as a status line, and update_current only on the
        // settings screen; for example, in card mode with update_current, status is null and
        // nothing is drawn.
        val status = state.status?.takeIf {
            it != "update_available" && (settings || it != "update_current")
        }
        status?.let {
            Text(
                text(it, if (it == "update_current") version else ""),
                Modifier.testTag("update-result"),
                style = MaterialTheme.typography.bodySmall,
            )
            // The shortcut to install settings appears only when a callback for it was supplied.
            if (it == "update_install_permission" && openInstallSettings != null) {
                TextButton(
                    openInstallSettings,
                    Modifier.testTag("update-install-settings"),
                ) { Text(text("ac_settings", "")) }
            }
            // Any status ending in "failed" gets a link to the download page, not only the four
            // listed above.
            if (it.endsWith("failed")) TextButton(onDownloads) {
                Text(text("update_download_page", ""))
            }
        }
    }
}
