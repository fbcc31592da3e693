/*
 * Shows desktop notifications for a ringing call and for the latest missed call through a bundled
 * Python helper process, and brings the call window forward. DesktopNotification copies the script
 * to a temp directory and starts it on one worker thread. It writes SHOW, MISSED and CLOSE lines
 * with Base64 fields to the helper's stdin and reads ACTION lines from its stdout on a separate
 * thread. An action reaches the callback on the Swing thread only while its id matches the
 * notification now shown. IncomingCallNotification feeds two notification objects from snapshot
 * flows and closes both on dispose, while IncomingCallWindow restores and raises the window when a
 * call starts ringing.
 */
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
import java.io.BufferedWriter
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import pl.aldemex.sip.call.SipCallFrame
import pl.aldemex.sip.product.DdiNumbers
import pl.aldemex.sip.product.ProductCallAccounts

/**
 * The action callback receives the identity (account id with call id, or with the missed call's
 * start millis), the action name and an optional validated activation token.
 */
class DesktopNotification(
    private val action: (Pair<String, Long>, String, String?) -> Unit,
) : IncomingNotifications {
    /**
     * Holds only the copied helper script and is emptied and removed by close.
     */
    private val directory = Files.createTempDirectory("bitcaller-notification-")
    /**
     * One daemon thread runs startup, every write and shutdown in order, so a send queued early
     * still runs after the writer is set; if startup fails the writer stays null and sends do
     * nothing.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "bitcaller-notifications").apply { isDaemon = true }
    }
    private var process: Process? = null
    private var writer: BufferedWriter? = null
    /**
     * Grows once per new identity, so each shown notification gets a fresh nonzero id.
     */
    private var sequence = 0L
    /**
     * Written by update and close, read on the Swing thread; 0 means nothing is shown, and an
     * action carrying any other stale id is dropped.
     */
    @Volatile private var current = 0L
    private var identity: Pair<String, Long>? = null
    /**
     * Skips resending an identical message when unrelated model state changes.
     */
    private var lastMessage: List<String>? = null
    private var closed = false

    init {
        worker.execute {
            try {
                val helper = directory.resolve("notifications.py")
                DesktopNotification::class.java.getResourceAsStream("/integration/notifications.py")!!.use { source ->
                    Files.copy(source, helper)
                }
                // The bundled helper script shows the notifications and reports actions on stdout.
                val child = ProcessBuilder("/usr/bin/python3", "-B", helper.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                process = child
                writer = child.outputStream.bufferedWriter(Charsets.UTF_8)
                // Reads helper output until the stream ends; read errors just stop this thread.
                Thread({
                    try {
                        child.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                            lines.forEach { line ->
                                val fields = line.split(' ')
                                // Only a line like "ACTION 3 answer <base64>" with one of the four
                                // known action names is used; anything else is ignored.
                                if (fields.size == 4 && fields[0] == "ACTION" &&
                                    fields[2] in setOf("default", "answer", "reject", "callback")
                                ) {
                                    val notificationId = fields[1].toLongOrNull()
                                    // A token that fails to decode or fails
                                    // DesktopActivation.validToken becomes null, but the action is
                                    // still delivered.
                                    val callback = runCatching {
                                        String(Base64.getDecoder().decode(fields[3]), Charsets.UTF_8)
                                    }.getOrNull()?.takeIf(DesktopActivation::validToken)
                                    if (notificationId == null) return@forEach
                                    // Checks current and reads identity on the Swing event thread,
                                    // so a click that arrives after the notification changed is
                                    // discarded.
                                    SwingUtilities.invokeLater {
                                        if (notificationId != 0L && notificationId == current) {
                                            identity?.let { action(it, fields[2], callback) }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }, "bitcaller-notification-actions").apply {
                    isDaemon = true
                    start()
                }
            } catch (e: Exception) {
                // Notifications are optional; failures are ignored.
            }
        }
    }

    override fun update(model: DesktopModel) {
        if (closed) return
        // Only an incoming call outside do-not-disturb gets a notification.
        val identity = if (model.call.callState == SipCallFrame.STATE_INCOMING && !model.settings.doNotDisturb && model.call.callId >= 0) {
            model.call.accountId?.let { it to model.call.callId }
        } else null
        // A new identity resets lastMessage so its first message is always sent; moving straight
        // from one call to another sends no CLOSE, only a SHOW under the new id.
        if (this.identity != identity) {
            current = if (identity == null) 0L else ++sequence
            this.identity = identity
            lastMessage = null
            if (identity == null) send("CLOSE")
        }
        identity ?: return
        val text = model.text
        // Five fields: caller, body (incoming-call label plus destination line), answer, decline
        // and show-window labels.
        val message = listOf(
            desktopCallPeer(model),
            listOfNotNull(text.get("pr_incoming_call"), desktopCallDestination(model)).joinToString("\n"),
            text.get("ca_answer"),
            text.get("ca_decline"),
            text.get("desktop_tray_show"),
        )
        if (message == lastMessage) return
        lastMessage = message
        // Each field is Base64 of its UTF-8 bytes, so spaces and newlines inside labels cannot
        // split the space-separated line.
        send("SHOW ${current} ${message.joinToString(" ") {
            Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8))
        }}")
    }

    override fun updateMissed(entry: DesktopHistoryEntry?, model: DesktopModel) {
        if (closed) return
        // A missed call is identified by account id and start time; a null entry closes the
        // notification.
        val identity = entry?.let { it.accountId to it.startedAtMillis }
        if (this.identity != identity) {
            current = if (identity == null) 0L else ++sequence
            this.identity = identity
            lastMessage = null
            if (identity == null) send("CLOSE")
        }
        entry ?: return
        val text = model.text
        val caller = model.contactName(entry.peer)
            ?: entry.peer.ifBlank { text.get("ca_caller") }
        // Same five-field layout as SHOW; the call-back label is empty for a blank peer and the
        // fourth field is always empty.
        val message = listOf(
            text.get("desktop_missed_from", caller),
            text.get("ca_history"),
            if (entry.peer.isBlank()) "" else text.get("ca_call_back"),
            "",
            text.get("ca_history"),
        )
        if (message == lastMessage) return
        lastMessage = message
        send("MISSED ${current} ${message.joinToString(" ") {
            Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8))
        }}")
    }

    private fun send(line: String) {
        worker.execute {
            runCatching {
                writer?.apply {
                    write(line)
                    newLine()
                    flush()
                }
            }
        }
    }

    /**
     * Repeated calls do nothing; the helper gets two seconds to exit after its stdin closes, then
     * one more after destroy, before a forced kill.
     */
    override fun close() {
        if (closed) return
        closed = true
        current = 0L
        worker.execute {
            runCatching { writer?.close() }
            writer = null
            process?.let { child ->
                if (!child.waitFor(2, TimeUnit.SECONDS)) {
                    child.destroy()
                    if (!child.waitFor(1, TimeUnit.SECONDS)) child.destroyForcibly()
                }
            }
            process = null
            runCatching {
                // Files.list is not recursive, so only direct files in the directory are removed
                // before it is deleted.
                Files.list(directory).use { paths -> paths.forEach(Files::deleteIfExists) }
                Files.deleteIfExists(directory)
            }
        }
        worker.shutdown()
    }
}

/**
 * Falls back from contact name to caller text; an incoming call then uses the generic caller
 * label, an outgoing one the dialed number or that label.
 */
internal fun desktopCallPeer(model: DesktopModel): String =
    model.contactName(model.call.callerNumber, model.call.restricted)
        ?: model.call.caller.ifBlank {
            if (model.call.incoming) model.text["ca_caller"] else model.number.ifBlank { model.text["ca_caller"] }
        }

internal fun desktopCallDestination(model: DesktopModel): String? {
    val call = model.call
    // Uses the call's account, else the connected account; with no matching account there is no
    // destination line.
    val account = model.accounts.firstOrNull { it.id == (call.accountId ?: model.connectedAccountId) } ?: return null
    val destination = DdiNumbers.destination(account.profile, account.settings.myNumbers, call.ddiNumber)
    return ProductCallAccounts.line(model.accountSummaries.label(account.id), destination)
        ?: model.text["pr_to_s", model.accountSummaries.find(account.id)?.name ?: account.label]
}

@Composable
internal fun IncomingCallNotification(model: DesktopModel, show: (String?) -> Unit) {
    // The handlers are remembered per model, so they read show through this state to always call
    // the newest lambda.
    val latestShow by rememberUpdatedState(show)
    val notification = remember(model) {
        DesktopPlatforms.current.notifications { identity, action, activation ->
            if (model.call.callState == SipCallFrame.STATE_INCOMING &&
                (model.call.accountId to model.call.callId) == identity &&
                !model.settings.doNotDisturb
            ) {
                when (action) {
                    "answer" -> {
                        model.answer()
                        latestShow(activation)
                    }

                    "reject" -> model.hangup()
                    "default" -> latestShow(activation)
                }
            }
        }
    }
    LaunchedEffect(model, notification) {
        // Re-emits whenever call, do-not-disturb, contacts, accounts or language change; repeated
        // identical messages are dropped inside update.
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
                // The notification reads the ringing call itself and closes when none is shown.
                notification.update(model)
            }
    }
    val missedNotification = remember(model) {
        DesktopPlatforms.current.notifications { identity, action, activation ->
            val missed = model.latestMissed
            // For a missed-call click the window is shown for every action that matches the latest
            // missed entry.
            if (missed != null && (missed.accountId to missed.startedAtMillis) == identity) {
                when (action) {
                    "callback" -> model.callbackMissed(missed)
                    "default" -> model.openMissedHistory()
                }
                latestShow(activation)
            }
        }
    }
    LaunchedEffect(model, missedNotification) {
        snapshotFlow { listOf(model.latestMissed, model.contacts, model.text.languageTag) }
            .collect { missedNotification.updateMissed(model.latestMissed, model) }
    }
    // Both notifiers are closed when the composable leaves or the model changes, since new ones
    // are then remembered.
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
        // The call id in the triple makes a new ringing call fire again even while the state stays
        // incoming.
        snapshotFlow { Triple(model.call.callState, model.call.callId, model.settings.doNotDisturb) }
            .collect { (callState, _, doNotDisturb) ->
                if (callState == SipCallFrame.STATE_INCOMING && !doNotDisturb) {
                    latestShow()
                    state.isMinimized = false
                    requestIncomingWindowAttention(window)
                }
            }
    }
}

/**
 * Raises and focuses the window, then asks the taskbar for attention, preferring the per-window
 * feature over the application-wide one; taskbar failures are ignored.
 */
fun requestIncomingWindowAttention(window: Window) {
    window.toFront()
    window.requestFocus()
    runCatching {
        if (Taskbar.isTaskbarSupported()) {
            val taskbar = Taskbar.getTaskbar()
            when {
                taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW) ->
                    taskbar.requestWindowUserAttention(window)

                taskbar.isSupported(Taskbar.Feature.USER_ATTENTION) ->
                    taskbar.requestUserAttention(true, true)
            }
        }
    }
}
