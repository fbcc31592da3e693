/*
 * Immutable contact record; each instance built without an id gets a new random UUID string.
 */
package pl.aldemex.desktop

import java.util.UUID

data class DesktopContact(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val company: String = "",
    val numbers: List<DesktopContactNumber> = emptyList(),
    val note: String = "",
) {
    /**
     * Fixed text keeps the name, company, numbers and note out of any string output.
     */
    override fun toString(): String = "DesktopContact(redacted)"
}
