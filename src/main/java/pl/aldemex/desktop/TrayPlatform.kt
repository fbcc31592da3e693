/*
 * Tray surface redrawn from DesktopText and the dnd flag; closable.
 */
package pl.aldemex.desktop

public interface TrayPlatform : AutoCloseable {
    fun update(text: DesktopText, dnd: Boolean)
}
