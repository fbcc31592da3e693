/*
 * Builds a desktop dialog for testing the microphone and ringtone, plus a small label that polls
 * whether this program holds the microphone. The dialog keeps one microphone test session and one
 * ringer in Compose state. Callbacks from the audio platform are moved onto the Swing thread with
 * invokeLater, and microphone callbacks are dropped unless their session is still the stored one.
 * Ringtone tests run in a coroutine and share a revision counter, so a stop or a newer test makes
 * an older run leave the ringer alone. Starting a call closes both and dismisses the dialog.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.swing.SwingUtilities

@Composable
fun DesktopAudioTestDialog(model: DesktopModel, dismiss: () -> Unit) {
    val t = model.text
    val scope = rememberCoroutineScope()
    var microphone by remember { mutableStateOf<MicrophoneTestPlatform?>(null) }
    var level by remember { mutableStateOf(0f) }
    var silent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var ringing by remember { mutableStateOf(false) }
    var ringRevision by remember { mutableStateOf(0) }
    // The ringer is created once for the dialog; if it reports a failure, the callback shows the
    // ring error and clears the ringing flag on the Swing thread.
    val ringer = remember { DesktopPlatforms.current.audio.ringer { SwingUtilities.invokeLater { error = "desktop_ring_failed"; ringing = false } } }
    // Session seen by this composition; the effects below are keyed on it and close exactly this one.
    val activeMicrophone = microphone
    // Restarts whenever the session changes and is cancelled with the old one, so the loop below
    // only ever watches the current session.
    LaunchedEffect(activeMicrophone) {
        silent = false
        if (activeMicrophone == null) return@LaunchedEffect
        var lastSound = System.nanoTime()
        while (true) {
            if (level > 0.05f) lastSound = System.nanoTime()
            // A level above 0.05 resets the timer; the check runs every 100 ms, so about 30 quiet
            // ticks (3_000_000_000 ns) in a row turn the silent warning on.
            silent = System.nanoTime() - lastSound >= 3_000_000_000
            delay(100)
        }
    }
    // Closes the previous session when the session changes or the dialog leaves composition.
    DisposableEffect(activeMicrophone) { onDispose { activeMicrophone?.close() } }
    DisposableEffect(ringer) { onDispose { ringer.close() } }
    // Entering a call stops both tests and closes the dialog.
    LaunchedEffect(model.call.inCall) { if (model.call.inCall) { microphone?.close(); ringer.close(); dismiss() } }
    DesktopDialog(dismiss, confirmButton = { TextButton(onClick = dismiss) { Text(t.get("common_close")) } }, title = { Text(t.get("desktop_audio_test")) }, text = {
        Column(
            Modifier.width(520.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(t.get("desktop_audio_test_note"), style = MaterialTheme.typography.bodySmall)
            // Picking another input stops any running test and clears its level and error before
            // the choice is handed to selectAudio.
            DeviceChoice(t.get("desktop_audio_input"), model.settings.inputDevice, model.inputs, t) { name ->
                microphone?.close(); microphone = null; level = 0f; error = null; model.selectAudio(name)
            }
            if (model.microphoneMissing) Text(t.get("desktop_microphone_missing"), color = MaterialTheme.colorScheme.error)
            Text(t.get("desktop_microphone_level"))
            LinearProgressIndicator(progress = { level }, modifier = Modifier.fillMaxWidth().testTag("microphone-level"))
            if (silent) Text(t.get("desktop_microphone_silent"), modifier = Modifier.testTag("microphone-silent"), color = MaterialTheme.colorScheme.error)
            // Toggles the test: stops a running session, or starts a new one. It stays usable
            // while a session runs, even if the microphone is then reported missing.
            OutlinedButton(onClick = {
                if (microphone != null) { microphone?.close(); microphone = null; level = 0f }
                else {
                    error = null
                    // lateinit lets both callbacks refer to the session they belong to. The
                    // identity check drops updates from a session that was stopped or replaced.
                    lateinit var session: MicrophoneTestPlatform
                    session = DesktopPlatforms.current.audio.microphoneTest(
                        { value -> SwingUtilities.invokeLater { if (microphone === session) level = value } },
                        { key -> SwingUtilities.invokeLater { if (microphone === session) { error = key; microphone?.close(); microphone = null; level = 0f } } },
                    )
                    // Stored before start, so any callback that start posts finds this session as
                    // the current one.
                    microphone = session
                    session.start(model.settings.inputDevice)
                }
            }, modifier = Modifier.testTag("microphone-test"), enabled = microphone != null || !model.microphoneMissing) {
                Text(t.get(if (microphone != null) "common_stop" else "desktop_test_microphone"))
            }
            // Bumping the revision before stopping keeps a running ringtoneTest from touching the
            // ringer after the device changes.
            DeviceChoice(t.get("desktop_ring_device"), model.settings.ringDevice, model.outputs, t) { name ->
                ringRevision++
                ringer.update(false, 1, model.settings)
                ringing = false
                model.saveSettings(model.settings.copy(ringDevice = name))
            }
            Text(t.get("desktop_ring_volume") + ": " + model.settings.ringVolume + "%")
            // Stopping bumps the revision so the pending run skips its own stop. Starting launches
            // ringtoneTest in the dialog's scope.
            OutlinedButton(onClick = {
                if (ringing) { ringRevision++; ringer.update(false, 1, model.settings); ringing = false }
                else scope.launch { ringtoneTest(ringer, model, { ringRevision }, { ringRevision = it }, { ringing = it }, { error = it }) }
            }, modifier = Modifier.testTag("ringtone-test"), enabled = model.settings.ringVolume > 0 && model.settings.ringtone != "silent") { Text(t.get(if (ringing) "common_stop" else "desktop_test_ringtone")) }
            // A denied-access key shows the access notice instead of plain error text.
            error?.let { key ->
                if (key == "desktop_windows_microphone_denied") DesktopMicrophoneAccessNotice(t)
                else Text(t.get(key), modifier = Modifier.testTag("audio-test-error"), color = MaterialTheme.colorScheme.error)
            }
        }
    })
}

@Composable
fun DesktopMicrophoneIndicator(text: DesktopText) {
    var used by remember { mutableStateOf(false) }
    // Checks once a second; the check runs on the IO dispatcher so the UI thread is never blocked.
    LaunchedEffect(Unit) {
        while (true) {
            used = withContext(Dispatchers.IO) { checkMicrophoneInUse() }
            delay(1_000)
        }
    }
    if (used) Text(text.get("desktop_microphone_in_use"), modifier = Modifier.padding(horizontal = 8.dp).testTag("microphone-in-use"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
}

/** True when this process or one of its descendants has a capture stream open; false when the check fails. */
internal fun linuxMicrophoneInUse(): Boolean = runCatching {
    val owner = ProcessHandle.current()
    // use closes the descendants stream; the process's own pid is appended to the child pids.
    val pids = owner.descendants().use { children -> children.map { it.pid() }.toList() } + owner.pid()
    val streams = pulseCommand(listOf("list", "source-outputs"))
    // Any exception in this block, including from the command, yields false through getOrDefault.
    pids.any { pid -> DesktopAudioRoute.ownedStreams(streams, pid).isNotEmpty() }
}.getOrDefault(false)

/** Whether this program holds the microphone; false when the platform cannot tell. */
internal fun checkMicrophoneInUse(): Boolean = DesktopPlatforms.current.audio.microphoneInUse() ?: false

/**
 * Plays the ringtone for a few seconds. A newer test, or a stop, changes the revision, and then
 * this run leaves the ringer to it.
 */
internal suspend fun ringtoneTest(
    ringer: RingerPlatform,
    model: DesktopModel,
    revision: () -> Int,
    setRevision: (Int) -> Unit,
    setRinging: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    // Claims the next revision: from revision 3, this run is 4. If a stop or a newer test changes
    // the revision to 5 during the 5 s wait, this run does not stop the ringer or clear the flag.
    val run = revision() + 1
    setRevision(run)
    setError(null)
    setRinging(true)
    ringer.update(true, 1, model.settings)
    delay(5_000)
    if (revision() == run) {
        ringer.update(false, 1, model.settings)
        setRinging(false)
    }
}
