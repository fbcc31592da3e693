package pl.aldemex.desktop

import pl.aldemex.sip.call.SipCallFrame

/**
 * Incoming and missed call toasts shown through the native toast API; buttons come back through
 * [WindowsNotificationActions].
 */
internal class WindowsNotification(
    private val system: WindowsSystem,
    private val action: (Pair<String, Long>, String, String?) -> Unit,
) : IncomingNotifications {
    private var identity: Pair<String, Long>? = null
    private var current = 0L
    private var toast = 0L
    private var lastMessage: List<String>? = null
    private var closed = false

    override fun update(model: DesktopModel) {
        if (closed) return
        val identity = if (model.call.callState == SipCallFrame.STATE_INCOMING && !model.settings.doNotDisturb && model.call.callId >= 0) {
            model.call.accountId?.let { it to model.call.callId }
        } else null
        if (!select(identity)) return
        val text = model.text
        show(
            listOf(
                desktopCallPeer(model),
                listOfNotNull(text.get("pr_incoming_call"), desktopCallDestination(model)).joinToString("\n"),
            ),
            listOf("answer" to text.get("ca_answer"), "reject" to text.get("ca_decline")),
            "incomingCall",
        )
    }

    override fun updateMissed(entry: DesktopHistoryEntry?, model: DesktopModel) {
        if (closed) return
        if (!select(entry?.let { it.accountId to it.startedAtMillis })) return
        val text = model.text
        val caller = model.contactName(entry!!.peer) ?: entry.peer.ifBlank { text.get("ca_caller") }
        show(
            listOf(text.get("desktop_missed_from", caller), text.get("ca_history")),
            if (entry.peer.isBlank()) emptyList() else listOf("callback" to text.get("ca_call_back")),
            null,
        )
    }

    /** Switches to [next]; false when nothing is to be shown. */
    private fun select(next: Pair<String, Long>?): Boolean {
        if (identity != next) {
            dismiss()
            identity = next
            if (next != null) {
                current = WindowsNotificationActions.next()
                val id = current
                WindowsNotificationActions.register(id) { key ->
                    val shown = identity
                    if (id == current && shown != null) action(shown, key, null)
                }
            }
        }
        return next != null
    }

    private fun show(lines: List<String>, buttons: List<Pair<String, String>>, scenario: String?) {
        val message = lines + buttons.map { it.second }
        if (message == lastMessage) return
        lastMessage = message
        val xml = buildString {
            append("<toast activationType=\"protocol\" launch=\"")
            append(escape(WindowsNotificationActions.link(current, "default"))).append('"')
            if (scenario != null) append(" scenario=\"").append(scenario).append('"')
            append("><visual><binding template=\"ToastGeneric\">")
            lines.forEach { append("<text>").append(escape(it)).append("</text>") }
            append("</binding></visual><actions>")
            buttons.forEach { (key, label) ->
                append("<action activationType=\"protocol\" content=\"").append(escape(label))
                append("\" arguments=\"").append(escape(WindowsNotificationActions.link(current, key))).append("\"/>")
            }
            append("</actions></toast>")
        }
        if (toast != 0L) runCatching { system.api.dismissToast(toast) }
        toast = runCatching { system.api.showToast(xml) }.getOrDefault(0L)
    }

    private fun dismiss() {
        if (current != 0L) WindowsNotificationActions.unregister(current)
        if (toast != 0L) runCatching { system.api.dismissToast(toast) }
        current = 0L
        toast = 0L
        lastMessage = null
    }

    private fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    override fun close() {
        if (closed) return
        closed = true
        dismiss()
        identity = null
    }
}
