/*
 * Pairs an imported contact with an optional duplicate id; the action defaults to MERGE when a
 * duplicate exists, otherwise ADD.
 */
package pl.aldemex.desktop

data class DesktopContactImportRow(
    val contact: DesktopContact,
    val duplicateId: String?,
    val action: DesktopContactImportAction = if (duplicateId == null) DesktopContactImportAction.ADD else DesktopContactImportAction.MERGE,
)
