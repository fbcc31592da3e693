package pl.aldemex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import java.awt.Taskbar
import java.awt.Window
import pl.aldemex.sip.product.DdiNumbers
import pl.aldemex.sip.product.ProductCallAccounts

internal fun desktopCallPeer(model: DesktopModel): String =
    model.contactName(model.call.callerNumber, model.call.restricted)
        ?: model.call.caller.ifBlank {
            // For outgoing calls the dialled number is preferred over the generic caller label.
            if (model.call.incoming) model.text["ca_caller"] else model.number.ifBlank { model.text["ca_caller"] }
        }

internal fun desktopCallDestination(model: DesktopModel): String? {
    val call = model.call
    // Uses the call's own account, or the connected account when the call carries none; with no
    // matching account no destination line is shown.
    val account = model.accounts.firstOrNull { it.id == (call.accountId ?: model.connectedAccountId) } ?: return null
    val destination = DdiNumbers.destination(account.profile, account.settings.myNumbers, call.ddiNumber)
    return ProductCallAccounts.line(model.accountSummaries.label(account.id), destination)
        ?: model.text["pr_to_s", model.accountSummaries.find(account.id)?.name ?: account.label]
}

@Composable
internal fun IncomingCallNotification(model: DesktopModel, show: (String?) -> Unit) {
    // Notification callbacks are created once per model, so they read the latest show lambda
    // through this state instead of capturing the first one.
    val latestShow by rememberUpdatedState(show)
    val notification = remember(model) {
        DesktopPlatforms.current.notifications { identity, action, activation ->
            if (model.call.callState == 1 &&
                (model.call.accountId to model.call.callId) == identity &&
                !model.settings.doNotDisturb
            ) {
                when (action) {
                    "answer" -> {
                        model.answer()
                        // Answering also brings the window up, passing the activation value the
                        // platform handed back with the click.
                        latestShow(activation)
                    }

                    "reject" -> model.hangup()
                    "default" -> latestShow(activation)
                }
            }
        }
    }
    LaunchedEffect(model, notification) {
        // Any change to the call, do-not-disturb, contacts, accounts or language re-emits, so the
        // shown notification is refreshed with current peer name, destination and labels, or
        // cancelled.
        snapshotFlow {
            listOf(
                model.call,
                model.settings.doNotDisturb,
                model.contacts,
                model.accounts,
                model.text.languageTag,
            )
        }
            .collect {
                // A ringing call is only shown once it has an account id and a non-negative call
                // id, since both form the identity checked when an action comes back.
                if (model.call.callState == 1 &&
                    model.call.accountId != null &&
                    model.call.callId >= 0 &&
                    !model.settings.doNotDisturb
                ) {
                    // Falls back to the caller display text when no caller number is known.
                    val number = model.call.callerNumber.ifBlank { model.call.caller }
                    notification.showIncoming(
                        identity = model.call.accountId to model.call.callId,
                        title = model.text.service("Nowe połączenie", "Incoming call"),
                        peer = desktopCallPeer(model),
                        number = number,
                        destination = desktopCallDestination(model),
                        answerLabel = model.text["ca_answer"],
                        rejectLabel = model.text["ca_reject"],
                    )
                } else {
                    notification.cancel()
                }
            }
    }
    val missedNotification = remember(model) {
        DesktopPlatforms.current.notifications { identity, action, activation ->
            val missed = model.latestMissed
            // Identity is account id paired with the call's start time, so an action from a
            // notification shown for an earlier missed call is ignored once a newer one becomes
            // latestMissed.
            if (missed != null && (missed.accountId to missed.startedAtMillis) == identity) {
                when (action) {
                    "callback" -> model.callbackMissed(missed)
                    "default" -> model.openMissedHistory()
                }
                // Unlike the incoming-call handler, any action on a matching missed-call
                // notification also brings the window up.
                latestShow(activation)
            }
        }
    }
    LaunchedEffect(model, missedNotification) {
        snapshotFlow { listOf(model.latestMissed, model.contacts, model.text.languageTag) }
            .collect {
                val missed = model.latestMissed
                if (missed == null) {
                    missedNotification.cancel()
                } else {
                    val number = missed.source.ifBlank { missed.caller }
                    missedNotification.showIncoming(
                        identity = missed.accountId to missed.startedAtMillis,
                        title = model.text.service("Nieodebrane połączenie", "Missed call"),
                        peer = model.contactName(number, missed.restricted) ?: DesktopCallHistory.presentation(missed),
                        number = number,
                        destination = null,
                        answerLabel = model.text["cu_callback"],
                        rejectLabel = model.text.service("Historia", "History"),
                    )
                }
            }
    }
    // Both notification handles are released when this composable leaves the composition or either
    // handle is recreated.
    DisposableEffect(notification, missedNotification) {
        onDispose {
            notification.close()
            missedNotification.close()
        }
    }
}

@Composable
internal fun IncomingCallWindow(model: DesktopModel, window: ComposeWindow, state: WindowState, show: () -> Unit) {
    val latestShow by rememberUpdatedState(show)
    LaunchedEffect(model, window, state) {
        // Including the call id re-triggers the window raise for a new ringing call even when the
        // state stays 1.
        snapshotFlow { Triple(model.call.callState, model.call.callId, model.settings.doNotDisturb) }
            .collect { (callState, _, doNotDisturb) ->
                if (callState == 1 && !doNotDisturb) {
                    latestShow()
                    state.isMinimized = false
                    requestIncomingWindowAttention(window)
                }
            }
    }
}

fun requestIncomingWindowAttention(window: Window) {
    window.toFront()
    window.requestFocus()
    // Taskbar support varies by platform; failures here are ignored so focusing the window still
    // counts as done.
    runCatching {
        if (Taskbar.isTaskbarSupported()) {
            val taskbar = Taskbar.getTaskbar()
            when {
                taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW) ->
                    taskbar.requestWindowUserAttention(window)

                // Falls back to application-wide attention when per-window attention is
                // unavailable.
                taskbar.isSupported(Taskbar.Feature.USER_ATTENTION) ->
                    taskbar.requestUserAttention(true, true)
            }
        }
    }
}
