/*
 * Renders the desktop call screen's extra controls: attended and blind transfer status, the
 * buttons and dialog for starting a transfer, the recording toggle and timer, and the card and
 * buttons for a second waiting call. Each composable reads its state from DesktopModel (call,
 * text, recording fields) and sends user actions back through model methods such as transfer,
 * consultAction, startRecording and answerWaiting. The UI therefore redraws from model state
 * rather than holding call state itself. The only local state is in the transfer dialog, and it is
 * keyed to the call id so it resets when the call changes.
 */
package pl.aldemex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.transfer.TransferPhase
import pl.aldemex.sip.transfer.transferPhaseText
import pl.aldemex.sip.ui.PhoneIcon
import pl.aldemex.sip.ui.PhoneSymbol

@Composable
fun DesktopCallExtras(model: DesktopModel) {
    val t = model.text
    val call = model.call
    DesktopActiveCallNote(model)

    // While an attended transfer runs, two buttons appear. The second button changes meaning in
    // the RESUME_FAILED phase: it sends RETRY_RESUME instead of RETURN, and its label switches to
    // match.
    call.attendedTransfer?.let { transfer ->
        val phase = transferPhaseText(transfer.phase)
        Text(phase, style=MaterialTheme.typography.titleMedium, modifier=Modifier.testTag("transfer-status"))
        if (transfer.target.isNotBlank()) Text(t.get("ca_consultation", transfer.target))
        if (transfer.originalHeld) Text(t.get("ca_call_on_hold"))
        if (transfer.inProgress) {
            Button(
                onClick = { model.consultAction(DesktopAttendedTransfer.COMPLETE) },
                enabled = transfer.canComplete,
                modifier = Modifier.fillMaxWidth().testTag("transfer-complete")
            ) { Text(t.get("ca_complete_transfer")) }
            OutlinedButton(
                onClick = { model.consultAction(if (transfer.phase==TransferPhase.RESUME_FAILED) DesktopAttendedTransfer.RETRY_RESUME else DesktopAttendedTransfer.RETURN) },
                enabled = transfer.canReturn,
                modifier = Modifier.fillMaxWidth().testTag("transfer-return")
            ) { Text(if (transfer.phase==TransferPhase.RESUME_FAILED) t.get("ca_retry_return") else t.get("ca_back_to_call")) }
        }
    }
    // The status is picked in order. If the transfer is in progress and direction is 2, it shows
    // the calling text with the formatted target, or the generic recipient label when
    // desktopTransferNumber returns null. Otherwise, in progress gives ca_transferring, phase 3
    // gives pr_transferred, phase 4 gives pr_transfer_failed, and any other phase falls to
    // pr_transfer_not_confirmed.
    call.blindTransfer?.let { transfer ->
        val status = if (transfer.inProgress && transfer.direction==2) t.get("pr_calling_s", desktopTransferNumber(transfer.target)?:t.get("pr_recipient")) else t.get(if (transfer.inProgress) "ca_transferring" else if (transfer.phase==3) "pr_transferred" else if (transfer.phase==4) "pr_transfer_failed" else "pr_transfer_not_confirmed")
        Text(status, modifier=Modifier.testTag("blind-transfer-status"))
    }

    // This value has three states: null means the dialog is closed, true means attended and false
    // means direct. Keying it and target on call.callId clears both when a different call becomes
    // current, so a half-typed target is not carried over.
    var chooseTransfer by remember(call.callId) { mutableStateOf<Boolean?>(null) }
    var target by remember(call.callId) { mutableStateOf("") }
    // The requester is not keyed, so it persists across calls; it is passed as the last argument
    // to DesktopDialog.
    val requester = remember { FocusRequester() }
    val transferInProgress = call.attendedTransfer?.inProgress == true
    // Both start buttons are hidden while an attended transfer is in progress.
    if (!transferInProgress) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The consult button needs holdState 0, no blind transfer in progress and no waiting call.
        // The direct button below has the same rules except the waiting-call check. Both clear
        // target before opening the dialog.
        OutlinedButton({target="";chooseTransfer=true},Modifier.weight(1f).testTag("transfer-consult"),call.holdState==0 && call.blindTransfer?.inProgress!=true && call.waitingCall==null) { Text(t.get("ca_transfer_with_consultation")) }
        OutlinedButton({target="";chooseTransfer=false},Modifier.weight(1f).testTag("transfer-direct"),call.holdState==0 && call.blindTransfer?.inProgress!=true) { Text(t.get("ca_transfer_directly")) }
    }
    chooseTransfer?.let { attended ->
        DesktopDialog({chooseTransfer=null},{
            // Confirm is enabled only when ProductDialNumberPolicy.normalize accepts the target,
            // yet the raw target string is what reaches model.transfer. The same check guards the
            // submit lambda passed near the end of this call, so an invalid number cannot be sent
            // by either path. Both paths close the dialog after transferring.
            TextButton({ model.transfer(target, chooseTransfer == true); chooseTransfer=null },Modifier.testTag("transfer-start"),ProductDialNumberPolicy.normalize(target) != null) { Text(t.get("pr_confirm")) }
        }, {TextButton({chooseTransfer=null}){Text(t.get("pr_cancel"))}},{ Text(t.get(if (attended) "ca_transfer_with_consultation" else "ca_transfer_directly")) },{
            Column(Modifier.width(440.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    t.get("desktop_transfer_explanation"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Typed or pasted input is cut to 64 characters.
                OutlinedTextField(
                    target,
                    { target = it.take(64) },
                    Modifier.fillMaxWidth().focusRequester(requester).testTag("transfer-target"),
                    label = { Text(t.get("pr_recipient")) },
                    singleLine = true,
                )
                // Colleagues are the current call account's internal-number directory followed by
                // discovered peers. An empty list stands in when there is no account, settings or
                // directory.
                val account = model.currentCallAccount()
                val colleagues =
                    (
                        (
                            account?.settings?.internalNumbers?.directory
                                ?: emptyList()
                        ) + model.discovery.peers
                    )
                // Suggestions are recomputed from the typed target on each recomposition. Clicking
                // one only fills the field with its number and does not submit. The index makes
                // each test tag unique.
                desktopSuggestions(target, model.contacts, emptyList(), colleagues, true).forEachIndexed { index, suggestion ->
                    TextButton(
                        { target = suggestion.number },
                        Modifier.fillMaxWidth().testTag("transfer-suggestion-$index"),
                        content = {
                            Text(
                                "${suggestion.name}  ${suggestion.number}",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                }
            }
        }, { if (ProductDialNumberPolicy.normalize(target) != null) { model.transfer(target, chooseTransfer == true); chooseTransfer=null } }, requester)
    }

    // The toggle shows while recording or when recording is allowed. It stays enabled during
    // recording, so stopping is always possible, but starting is disabled while an attended
    // transfer is in progress.
    if (model.recording || model.recordingAllowed()) {
        OutlinedButton({ if(model.recording) model.stopRecording() else model.startRecording() },Modifier.fillMaxWidth().testTag("recording-toggle"),model.recording || !transferInProgress) { Text(t.get(if(model.recording)"ca_stop_recording" else "ca_record_call")) }
    }
}

@Composable
fun DesktopRecordingIndicator(model: DesktopModel) {
    val t = model.text
    // Nothing is drawn without a start time or when the model reports it is not recording.
    val startedAt = model.recordingStartedAtMillis ?: return
    if (!model.recording) return
    // Keying now on startedAt resets the clock for a new recording, and the LaunchedEffect loop
    // restarts with the same key. Compose cancels the loop when the indicator leaves composition.
    val now = remember(startedAt) { mutableStateOf(System.currentTimeMillis()) }
    // Refreshes the clock once a second so the elapsed time keeps counting.
    LaunchedEffect(startedAt) {
        while (true) {
            delay(1_000)
            now.value = System.currentTimeMillis()
        }
    }
    Row(
        Modifier.testTag("recording-indicator"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(Modifier.size(10.dp), shape = CircleShape, color = Color(0xFFC62828)) {}
        // Elapsed seconds come from integer division, clamped at zero if the clock reads earlier
        // than the start. For example, 65_400 ms gives 65, which is passed to formatDuration.
        Text(
            t.get("ac_recording_time", formatDuration(((now.value - startedAt) / 1_000).coerceAtLeast(0L))),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun DesktopWaitingCallCard(model: DesktopModel) {
    val t = model.text
    val call = model.call
    // The card is drawn only while the model holds a waiting call.
    call.waitingCall?.let { waiting ->
        Card(Modifier.fillMaxWidth().testTag("waiting-call")) {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    t.get("ca_second_incoming_call"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The name comes from a contact lookup first, then the waiting call's caller
                // string, and finally the generic caller label when that string is blank.
                Text(
                    model.contactName(waiting.number, waiting.restricted)
                        ?: waiting.caller.ifBlank { t.get("ca_caller") },
                )
            }
        }
    }
}

@Composable
fun DesktopWaitingCallActions(model: DesktopModel) {
    val call = model.call
    val t = model.text
    // Both buttons are disabled while waitingAnswerInProgress is true, so no second answer or
    // reject can be issued until that flag clears.
    if (call.waitingCall != null) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The model::answerWaiting reference is passed as onClick directly.
            Button(
                model::answerWaiting,
                Modifier.fillMaxWidth().testTag("answer-waiting"),
                colors =
                    ButtonDefaults.buttonColors(
                        Color(0xFF19743B),
                        Color.White,
                    ),
                enabled = !call.waitingAnswerInProgress,
            ) {
                PhoneIcon(PhoneSymbol.PHONE, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text(t.get("ca_end_current_call_and_answer"))
            }
            // Reject uses DesktopDanger as its container colour, while answer uses a fixed green.
            Button(
                model::rejectWaiting,
                Modifier.fillMaxWidth().testTag("reject-waiting"),
                colors =
                    ButtonDefaults.buttonColors(
                        DesktopDanger,
                        Color.White,
                    ),
                enabled = !call.waitingAnswerInProgress,
            ) {
                PhoneIcon(PhoneSymbol.HANGUP, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text(t.get("ca_decline"))
            }
        }
    }
}
