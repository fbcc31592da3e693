/*
 * Checks that the import preview matches incoming contacts to saved ones by phone number. It also
 * checks that applying the rows merges, adds or skips each contact according to its action.
 */
package pl.aldemex.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DesktopContactImportTest {
    @Test
    fun duplicatesByNumberMergeOthersAreAddedOrSkipped() {
        val saved = DesktopContact(name = "Jan", numbers = listOf(DesktopContactNumber("mobile", "+48 600 100 200")))
        // The number 0048600100200 is the saved +48 600 100 200 in another spelling, so this
        // contact is the duplicate.
        val same = DesktopContact(name = "Jan K.", numbers = listOf(
            DesktopContactNumber("", "0048600100200"), DesktopContactNumber("work", "22 123 45 67")), note = "VIP")
        val other = DesktopContact(name = "Ewa", numbers = listOf(DesktopContactNumber("", "501 000 000")))
        val skipped = DesktopContact(name = "Olek")
        val rows = DesktopContactImport.preview(listOf(saved), listOf(same, other, skipped))
        assertEquals(listOf(saved.id, null, null), rows.map { it.duplicateId })
        assertEquals(listOf(DesktopContactImportAction.MERGE, DesktopContactImportAction.ADD, DesktopContactImportAction.ADD), rows.map { it.action })
        // The last row is switched to SKIP, so Olek is left out of the result.
        val result = DesktopContactImport.apply(listOf(saved), rows.dropLast(1) + rows.last().copy(action = DesktopContactImportAction.SKIP))
        assertEquals(listOf("Jan", "Ewa"), result.map { it.name })
        // The merged contact keeps its saved name and number spelling, gains the new work number
        // and takes the incoming note.
        assertEquals(listOf("+48 600 100 200", "22 123 45 67"), result[0].numbers.map { it.number })
        assertEquals("VIP", result[0].note)
    }
}
