/*
 * Pairs a suggested name and number; toString prints neither value.
 */
package pl.aldemex.desktop

data class DesktopSuggestion(val name: String, val number: String) {
    override fun toString(): String = "DesktopSuggestion(redacted)"
}
