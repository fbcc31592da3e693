/*
 * Reads contact CSV exports into a header row plus body rows, guesses what each column holds, and
 * builds contacts from the rows. parse decodes the bytes, picks the delimiter from the header line
 * and splits quoted cells under size limits. guess maps each header to a field and a phone group.
 * contacts needs the table together with a mapping that has one entry per header, and passes its
 * result to DesktopContactsStore.validate.
 */
package pl.aldemex.desktop

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.text.Normalizer

internal object DesktopContactsCsv {
    fun parse(bytes: ByteArray, charset: Charset? = null): DesktopCsvTable {
        require(bytes.size <= 16_777_216)
        // With an explicit charset, newDecoder reports malformed input by throwing rather than
        // replacing it, and a leading byte-order mark is stripped; without one, decoding is left
        // to DesktopVCard.decodeText.
        val text = charset?.newDecoder()?.decode(ByteBuffer.wrap(bytes))?.toString()?.removePrefix("\uFEFF")
            ?: DesktopVCard.decodeText(bytes)
        // The header line decides whether the file is semicolon- or comma-separated.
        val first = text.lineSequence().firstOrNull().orEmpty()
        // A tie goes to comma: "Name;Phone,Mobile" has one of each, so ',' is chosen.
        val delimiter = if (first.count { it == ';' } > first.count { it == ',' }) ';' else ','
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        // Set once a quoted part has closed, so the field can reject further text and a trailing
        // "" still ends the last row.
        var sawQuote = false
        fun endField() {
            row.add(cell.toString()); cell.setLength(0); sawQuote = false
            require(row.size <= 256)
        }
        // Rows made only of blank cells are dropped.
        fun endRow() {
            endField()
            if (row.any { it.isNotBlank() }) rows.add(row)
            row = ArrayList()
            require(rows.size <= 10_001)
        }
        var index = 0
        while (index < text.length) {
            val ch = text[index]; index++
            when {
                quoted -> if (ch == '"') {
                    // Inside quotes a doubled quote is a literal one, so "a""b" yields a"b; any
                    // other quote closes the quoted part.
                    if (index < text.length && text[index] == '"') { cell.append('"'); index++ } else { quoted = false; sawQuote = true }
                } else cell.append(ch)
                ch == '"' -> {
                    // A quote may only open a field; text before it or a second quoted part fails
                    // here.
                    require(cell.isEmpty() && !sawQuote)
                    quoted = true
                }
                ch == delimiter -> endField()
                ch == '\r' || ch == '\n' -> {
                    // CRLF counts as one break and a lone CR also ends a row, while breaks inside
                    // quotes were already kept as cell text.
                    if (ch == '\r' && index < text.length && text[index] == '\n') index++
                    endRow()
                }
                // Only whitespace may follow a closing quote within a field.
                sawQuote -> require(ch == ' ' || ch == '\t')
                else -> cell.append(ch)
            }
            require(cell.length <= 16_384)
        }
        require(!quoted)
        // Finishes a last line that has no trailing newline.
        if (cell.isNotEmpty() || row.isNotEmpty() || sawQuote) endRow()
        require(rows.isNotEmpty())
        // The first kept row becomes the headers; body rows may be shorter, and missing cells read
        // as "" later, but never longer.
        val headers = rows.removeAt(0).also { require(rows.all { body -> body.size <= it.size }) }
        return DesktopCsvTable(headers, rows)
    }
    fun guess(table: DesktopCsvTable): List<DesktopCsvColumn> {
        // Numbers phone columns whose header has no digit, in order 1, 2, …
        var phone = 1
        return table.headers.map { header ->
            // Header names are compared lower-cased and without diacritics.
            val name = Normalizer.normalize(header.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").trim()
            // "Phone 2 - Type" normalizes to "phone 2 - type", giving group 2 and, by its ending,
            // a LABEL column; "Phone 2 - Value" becomes NUMBER in group 2.
            val group = Regex("(?:phone|telefon)\\s*(\\d+)").find(name)?.groupValues?.get(1)?.toIntOrNull()
            when {
                name in setOf("name", "full name", "display name", "nazwa", "imie i nazwisko") -> DesktopCsvColumn(DesktopCsvField.NAME)
                name in setOf("first name", "given name", "imie") -> DesktopCsvColumn(DesktopCsvField.GIVEN_NAME)
                name in setOf("last name", "family name", "surname", "nazwisko") -> DesktopCsvColumn(DesktopCsvField.FAMILY_NAME)
                name in setOf("company", "organization 1 - name", "organization name", "firma", "organizacja") -> DesktopCsvColumn(DesktopCsvField.COMPANY)
                name in setOf("notes", "note", "notatki", "notatka") -> DesktopCsvColumn(DesktopCsvField.NOTE)
                group != null && (name.endsWith("type") || name.endsWith("label")) -> DesktopCsvColumn(DesktopCsvField.LABEL, group)
                name.contains("phone") || name.contains("telefon") || name in setOf("mobile", "komorkowy") ->
                    DesktopCsvColumn(DesktopCsvField.NUMBER, group ?: phone++)
                else -> DesktopCsvColumn(DesktopCsvField.IGNORE)
            }
        }
    }
    fun contacts(table: DesktopCsvTable, mapping: List<DesktopCsvColumn>): List<DesktopContact> {
        require(mapping.size == table.headers.size)
        val result = table.rows.mapNotNull { values ->
            fun all(field: DesktopCsvField) = mapping.indices.filter { mapping[it].field == field }.map { values.getOrElse(it) { "" }.trim() }.filter { it.isNotBlank() }
            val company = all(DesktopCsvField.COMPANY).joinToString(" · ")
            // Full-name columns win; otherwise given names and then family names are joined with
            // spaces.
            val name = all(DesktopCsvField.NAME).joinToString(" ").ifBlank { (all(DesktopCsvField.GIVEN_NAME) + all(DesktopCsvField.FAMILY_NAME)).joinToString(" ") }
            // Each number column takes its label from the label column of the same phone group, else from its header.
            val phones = mapping.indices.filter { mapping[it].field == DesktopCsvField.NUMBER }.flatMap { index ->
                val labelField = mapping.indices.firstOrNull {
                    mapping[it].field == DesktopCsvField.LABEL && mapping[it].phoneGroup == mapping[index].phoneGroup
                }
                val label = labelField?.let { values.getOrElse(it) { "" } }.orEmpty().ifBlank { table.headers[index] }
                // One cell may hold several numbers separated by " ::: ", each kept with the same
                // label.
                values.getOrElse(index) { "" }.split(" ::: ").filter { it.isNotBlank() }.map { DesktopContactNumber(label, it.trim()) }
            }
            if (name.isBlank() && company.isBlank() && phones.isEmpty()) null
            else DesktopContact(
                name = name.ifBlank { company.ifBlank { phones.first().number } },
                company = company,
                numbers = phones,
                note = all(DesktopCsvField.NOTE).joinToString("\n"),
            )
        }
        DesktopContactsStore.validate(result)
        return result
    }
}
