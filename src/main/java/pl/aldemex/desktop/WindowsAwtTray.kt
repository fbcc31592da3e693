/*
 * Puts a system tray icon with Show, DND and Quit entries, and forwards clicks to the install
 * callback as the strings "SHOW", "DND" and "QUIT". Every method checks that it runs on the Swing
 * event dispatch thread. install must succeed before update or close have any effect, because both
 * act only through the stored nullable references.
 */
package pl.aldemex.desktop

import java.awt.CheckboxMenuItem
import java.awt.GraphicsEnvironment
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

internal class WindowsAwtTray : WindowsTrayBackend {
    private var icon: TrayIcon? = null
    private var show: MenuItem? = null
    private var dnd: CheckboxMenuItem? = null
    private var quit: MenuItem? = null
    /**
     * Set while update changes the checkbox, so the DND listener does not report that change as a
     * user toggle.
     */
    private var updating = false

    override fun install(action: (String) -> Unit): Boolean {
        check(SwingUtilities.isEventDispatchThread())
        // Returns false without storing anything, which leaves later update and close calls as
        // no-ops.
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return false
        val showItem = MenuItem("bitCaller").apply { addActionListener { action("SHOW") } }
        val dndItem = CheckboxMenuItem("DND").apply { addItemListener { if (!updating) action("DND") } }
        val quitItem = MenuItem("Quit").apply { addActionListener { action("QUIT") } }
        val menu = PopupMenu().apply {
            add(showItem); add(dndItem); addSeparator(); add(quitItem)
        }
        // Throws if the bundled image is missing; the stream is closed after it is decoded.
        val image = javaClass.getResourceAsStream("/branding/bitcaller.png")!!.use(ImageIO::read)
        val next = TrayIcon(image, "bitCaller", menu).apply {
            isImageAutoSize = true
            // Activating the icon itself also sends "SHOW", the same as the menu entry.
            addActionListener { action("SHOW") }
        }
        icon = next
        SystemTray.getSystemTray().add(next)
        show = showItem; dnd = dndItem; quit = quitItem
        return true
    }

    override fun update(labels: WindowsTrayLabels) {
        check(SwingUtilities.isEventDispatchThread())
        show?.label = labels.show
        quit?.label = labels.quit
        dnd?.label = labels.dnd
        updating = true
        try { dnd?.state = labels.checked } finally { updating = false }
    }

    override fun close() {
        check(SwingUtilities.isEventDispatchThread())
        // Clearing every reference lets install run again and turns later update calls into
        // no-ops.
        icon?.let(SystemTray.getSystemTray()::remove)
        icon = null; show = null; dnd = null; quit = null
    }
}
