/*
 * Holds a phone number with an optional label; toString prints neither field.
 */
package pl.aldemex.desktop

data class DesktopContactNumber(val label: String = "", val number: String) {
    override fun toString() = "DesktopContactNumber(redacted)"
}
