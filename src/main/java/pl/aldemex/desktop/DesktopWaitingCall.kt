/*
 * Holds one call's account, caller and number fields as an immutable value whose toString hides
 * every field.
 */
package pl.aldemex.desktop

data class DesktopWaitingCall(
    val generation: Long,
    val token: Long,
    val accountId: String,
    val caller: String,
    val number: String?,
    val restricted: Boolean,
    val ddiNumber: String?,
) { override fun toString(): String = "DesktopWaitingCall(<private>)" }
