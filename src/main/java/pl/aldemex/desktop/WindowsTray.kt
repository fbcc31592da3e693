/*
 * Connects a tray backend to application callbacks, running backend calls and callbacks on the
 * Swing event dispatch thread. The backend is installed once at construction, and a failed install
 * or update closes it and reports unavailability. Availability is reported only when it changes.
 * Menu commands reach action only while the tray is installed and not closed, and only for SHOW,
 * DND or QUIT.
 */
package pl.aldemex.desktop

import javax.swing.SwingUtilities

internal class WindowsTray(
    private val action: (String) -> Unit,
    private val availability: (Boolean) -> Unit,
    private val backend: WindowsTrayBackend = WindowsAwtTray(),
) : TrayPlatform {
    private var installed = false
    /**
     * Null means nothing has been reported yet, so the first report always fires.
     */
    private var reported: Boolean? = null
    /**
     * Volatile because close may run off the EDT while queued EDT tasks read it.
     */
    @Volatile private var closed = false

    init {
        onEdt {
            // Covers close having been called before this queued task ran.
            if (closed) report(false)
            else {
                installed = runCatching { backend.install { command ->
                    onEdt {
                        if (!closed && installed && command in setOf("SHOW", "DND", "QUIT")) action(command)
                    }
                } }.getOrDefault(false)
                if (!installed) runCatching { backend.close() }
                report(installed)
            }
        }
    }

    override fun update(text: DesktopText, dnd: Boolean) = onEdt {
        if (!closed && installed && runCatching { backend.update(WindowsTrayLabels(text["desktop_tray_show"], text["pr_do_not_disturb"], text["desktop_tray_quit"], dnd)) }.isFailure) {
            installed = false
            runCatching { backend.close() }
            report(false)
        }
    }
    override fun close() {
        if (closed) return
        closed = true
        onEdt {
            if (installed) {
                installed = false
                runCatching { backend.close() }
            }
            report(false)
        }
    }
    private fun report(available: Boolean) { if (reported != available) { reported = available; availability(available) } }
    private fun onEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
}
