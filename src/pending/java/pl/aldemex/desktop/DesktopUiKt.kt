package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// The call screen: the peer, the call state and duration, the DTMF keypad, mute and hold
// controls, audio devices, and the waiting-call and call action areas.
@Composable
internal fun CallScreen(model: DesktopModel) {
    val c = model.call
    val t = model.text
    val incoming = c.callState == 1
    // Keyed on callId so the keypad starts hidden for every new call instead of carrying over from
    // the previous one.
    var showDtmf by remember(c.callId) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            desktopCallPeer(model),
            modifier = Modifier.testTag("call-peer"),
            style = if (incoming) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The raw number is shown as a second line only when a contact name resolves for it.
        if (model.contactName(c.callerNumber, c.restricted) != null) {
            Text(c.callerNumber.orEmpty(), style = MaterialTheme.typography.bodySmall)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                t.get(
                    when {
                        incoming -> "pr_incoming_call"
                        c.callState == 6 -> "ca_call"
                        c.cityRoute -> "ca_calling_via_ddi_number"
                        else -> "ca_calling"
                    }
                ),
                modifier = Modifier.weight(1f).testTag("call-state"),
                style = MaterialTheme.typography.bodyMedium
            )
            if (c.callState == 6) {
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                // Ticks once a second to recompose the duration; the loop is cancelled when the
                // call leaves state 6 and restarts if connectedAtMillis changes.
                LaunchedEffect(c.connectedAtMillis) { while (true) { delay(1000); now = System.currentTimeMillis() } }
                // A null connect time yields 0; coerceAtLeast keeps a connect time later than now
                // from giving a negative value. Example: connected at 10_000 ms, now 75_500 ms
                // gives 65 seconds.
                val elapsed = (now - (c.connectedAtMillis ?: now)) / 1000
                Text(
                    formatDuration(elapsed.coerceAtLeast(0)),
                    modifier = Modifier.testTag("duration")
                )
            }
        }
        DesktopRecordingIndicator(model)
        if (c.callState == 6) Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty digit string shows a dash rather than a blank label.
            Text(
                t.get("desktop_dtmf_sent", model.dtmfDigits.ifEmpty { "—" }),
                modifier = Modifier.weight(1f).testTag("dtmf-sent"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            OutlinedButton(onClick = { showDtmf = !showDtmf }, modifier = Modifier.testTag("dtmf-toggle")) {
                Text(t.get(if (showDtmf) "ca_back_to_call" else "ca_dtmf_keypad"))
            }
        }
        // Both conditions are needed: if the call leaves state 6 while showDtmf is still true, the
        // scroll column returns.
        if (showDtmf && c.callState == 6) {
            DialPad(
                enabled = true,
                onDtmf = model::dtmf, text = t,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                keypadOnly = true
            )
        } else {
            DesktopScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
                DesktopMessage(model)
                DesktopMicrophoneNotice(model)
                desktopCallDestination(model)?.let { Text(it, modifier = Modifier.testTag("call-destination"), style = MaterialTheme.typography.bodySmall) }
                c.transferredBy?.let { Text(t.get("ca_transferred_by", it), style = MaterialTheme.typography.bodySmall) }
                if (c.callState == 6) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Switch(c.muted, { model.mute(it) }, modifier = Modifier.testTag("mute"))
                        Text(t.get(if (c.muted) "ca_call_in_progress_microphone_muted" else "ca_mute"))
                    }
                    // Hold is disabled in hold state 2 and while either transfer is in progress.
                    val canHold = c.holdState != 2 && c.attendedTransfer?.inProgress != true && c.blindTransfer?.inProgress != true
                    // Passes false (resume) when holdState is 1 or 3, otherwise true (hold).
                    OutlinedButton(
                        onClick = { model.hold(c.holdState !in setOf(1, 3)) },
                        modifier = Modifier.testTag("hold"),
                        enabled = canHold
                    ) {
                        CallScreenHoldContent(t, c)
                    }
                    if (c.holdState == 1) Text(t.get("ca_call_on_hold"))
                    if (c.holdState == 3) Text(t.get("pr_audio_is_on_hold_locally_the"))
                    // Any negative hold state is shown as unknown.
                    if (c.holdState < 0) Text(t.get("ca_hold_status_unknown"))
                    // Remembered inside the state-6 branch, so the dialog flag is dropped whenever
                    // the call leaves that state.
                    var showAudio by remember { mutableStateOf(false) }
                    // Device refresh is requested on every open, before the dialog is shown.
                    OutlinedButton(
                        onClick = { model.refreshAudioDevices(); showAudio = true },
                        modifier = Modifier.testTag("call-audio")
                    ) {
                        CallScreenAudioContent(t)
                    }
                    if (showAudio) DesktopDialog(
                        { showAudio = false },
                        { audioDialogTitle(t) },
                        body = { audioDialogBody(t) },
                        buttons = { audioDialogActions(model) },
                        onDismiss = { showAudio = false }
                    )
                    DesktopCallExtras(model)
                }
            }
        }
        // Kept outside the weighted middle area so these stay below it and are not scrolled away.
        DesktopWaitingCallCard(model)
        DesktopWaitingCallActions(model)
        CallActions(model)
    }
}
