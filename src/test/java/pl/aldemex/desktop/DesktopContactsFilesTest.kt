/*
 * Round-trips a contact through the contacts store and through a vCard export. It also reads a
 * semicolon-delimited CSV and a vCard 2.1 card written elsewhere. The jan fixture holds a
 * semicolon, a comma, a line break and Polish letters, so each format's quoting and encoding are
 * exercised.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DesktopContactsFilesTest {
    private val jan = DesktopContact(name = "Jan Kowalski", company = "Aldemex; Sp. z o.o.", note = "Łódź,\nul. Długa 5",
        numbers = listOf(DesktopContactNumber("komórka", "+48 600 100 200"), DesktopContactNumber("", "22 123 45 67")))

    @Test
    fun contactsStoreReadsBackWhatItSaved() {
        // The store is pointed at a path inside a fresh temporary directory, and that path does
        // not exist yet.
        val store = DesktopContactsStore(Files.createTempDirectory("contacts-test").resolve("data"))
        store.save(listOf(jan))
        assertEquals(listOf(jan), store.load())
    }

    @Test
    fun csvIsReadWithItsDelimiterQuotesAndGuessedColumns() {
        // Semicolon-delimited with CRLF rows. The ::: separator joins two numbers in one cell, and
        // the quoted fields hide a delimiter and a line break.
        val csv = "Imię;Nazwisko;Firma;Telefon 1;Telefon 1 type;Notatki\r\n" +
            "Jan;Kowalski;\"Aldemex; Sp. z o.o.\";+48 600 100 200 ::: 22 123 45 67;komórka;\"Łódź,\nul. Długa 5\"\r\n"
        // The leading byte-order mark must not end up in the first header name.
        val table = DesktopContactsCsv.parse(("\uFEFF" + csv).toByteArray(Charsets.UTF_8))
        val mapping = DesktopContactsCsv.guess(table)
        assertEquals(listOf(DesktopCsvField.GIVEN_NAME, DesktopCsvField.FAMILY_NAME, DesktopCsvField.COMPANY,
            DesktopCsvField.NUMBER, DesktopCsvField.LABEL, DesktopCsvField.NOTE), mapping.map { it.field })
        val contact = DesktopContactsCsv.contacts(table, mapping).single()
        assertEquals(listOf("Jan Kowalski", "Aldemex; Sp. z o.o.", "Łódź,\nul. Długa 5"), listOf(contact.name, contact.company, contact.note))
        assertEquals(listOf("+48 600 100 200", "22 123 45 67"), contact.numbers.map { it.number })
        // Both numbers take the label from the single type column.
        assertEquals(listOf("komórka", "komórka"), contact.numbers.map { it.label })
        // A quote in the middle of a field and an unclosed quote are malformed.
        assertThrows<IllegalArgumentException> { DesktopContactsCsv.parse("a,b\nx\"y,z\n".toByteArray()) }
        assertThrows<IllegalArgumentException> { DesktopContactsCsv.parse("a,b\n\"x,z\n".toByteArray()) }
    }

    @Test
    fun vCardExportReadsBackAndFoldedQuotedPrintableCardsAreRead() {
        val exported = DesktopVCard.export(listOf(jan))
        // Ids are blanked on both sides, so the comparison ignores them.
        assertEquals(listOf(jan.copy(id = "")), DesktopVCard.parse(exported.toByteArray(Charsets.UTF_8)).map { it.copy(id = "") })
        // The quoted-printable UTF-8 bytes =C5=81 give Ł, and the trailing = is a soft line break
        // that joins the name across two lines.
        val card = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=C5=81ukasz =\r\nNowak\r\n" +
            "TEL;CELL:601 2\r\n 02 303\r\nEND:VCARD\r\n"
        // The number continues on a line starting with a space, which unfolds into 601 202 303.
        val read = DesktopVCard.parse(card.toByteArray(Charsets.UTF_8)).single()
        assertEquals("Łukasz Nowak", read.name)
        assertEquals(listOf("601 202 303"), read.numbers.map { it.number })
    }
}
