/*
 * Tray menu texts plus the do-not-disturb checked state.
 */
package pl.aldemex.desktop

internal data class WindowsTrayLabels(val show: String, val dnd: String, val quit: String, val checked: Boolean)
