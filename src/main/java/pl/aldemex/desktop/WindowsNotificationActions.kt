package pl.aldemex.desktop

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities

/**
 * Toast buttons open bitcaller:notification?id=<id>&action=<action> links; the launch that carries
 * one is handed here and reaches the notification that showed the toast.
 */
internal object WindowsNotificationActions {
    private val ids = AtomicLong()
    private val receivers = ConcurrentHashMap<Long, (String) -> Unit>()

    fun next(): Long = ids.incrementAndGet()

    fun link(id: Long, action: String) = "bitcaller:notification?id=$id&action=$action"

    fun register(id: Long, receiver: (String) -> Unit) {
        receivers[id] = receiver
    }

    fun unregister(id: Long) {
        receivers.remove(id)
    }

    /** True when [uri] is a notification link; its action runs on the Swing thread. */
    fun dispatch(uri: String): Boolean {
        val parsed = runCatching { URI(uri) }.getOrNull() ?: return false
        if (!parsed.scheme.equals("bitcaller", true) || !parsed.schemeSpecificPart.startsWith("notification?")) return false
        val query = parsed.schemeSpecificPart.substringAfter('?').split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val id = query["id"]?.toLongOrNull()
        val action = query["action"]?.takeIf { it in setOf("default", "answer", "reject", "callback") }
        val receiver = id?.let(receivers::get)
        if (receiver != null && action != null) SwingUtilities.invokeLater { receiver(action) }
        return true
    }
}
