package pl.aldemex.desktop

import androidx.compose.runtime.MutableState
import java.nio.charset.Charset
import java.nio.file.Path

private fun setCharset(charset: MutableState<String>, s: String) {
    charset.value = s
}

private fun getTable(table: MutableState<DesktopCsvTable?>): DesktopCsvTable? = table.value

private fun setTable(table: MutableState<DesktopCsvTable?>, value: DesktopCsvTable?) {
    table.value = value
}

internal fun getMapping(mapping: MutableState<List<DesktopCsvColumn>>): List<DesktopCsvColumn> = mapping.value

internal fun setMapping(mapping: MutableState<List<DesktopCsvColumn>>, list: List<DesktopCsvColumn>) {
    mapping.value = list
}

private fun getRows(rows: MutableState<List<DesktopContactImportRow>?>): List<DesktopContactImportRow>? = rows.value

internal fun setRows(rows: MutableState<List<DesktopContactImportRow>?>, list: List<DesktopContactImportRow>?) {
    rows.value = list
}

private fun getError(error: MutableState<Boolean>): Boolean = error.value

private fun setError(error: MutableState<Boolean>, z: Boolean) {
    error.value = z
}

private fun getPage(page: MutableState<Int>): Int = page.value

private fun setPage(page: MutableState<Int>, i: Int) {
    page.value = i
}

private fun getReadRevision(readRevision: MutableState<Int>): Int = readRevision.value

private fun setReadRevision(readRevision: MutableState<Int>, i: Int) {
    readRevision.value = i
}

internal fun loadContactImport(
    model: DesktopModel,
    table: MutableState<DesktopCsvTable?>,
    mapping: MutableState<List<DesktopCsvColumn>>,
    rows: MutableState<List<DesktopContactImportRow>?>,
    error: MutableState<Boolean>,
    readRevision: MutableState<Int>,
    charset: MutableState<String>,
    path: Path,
) {
    // Clearing everything first keeps the previous file's table, mapping and preview from showing
    // while the new file is read.
    setTable(table, null)
    setMapping(mapping, emptyList())
    setRows(rows, null)
    setError(error, false)
    setReadRevision(readRevision, getReadRevision(readRevision) + 1)
    // Results of an older read are ignored once a newer one has started.
    val revision = getReadRevision(readRevision)
    model.readContactFile(path, Charset.forName(getCharset(charset)), {
        if (revision == getReadRevision(readRevision)) {
            setError(error, true)
        }
    }, { contacts, csv ->
        if (revision == getReadRevision(readRevision)) {
            setTable(table, csv)
            // A null table yields an empty mapping rather than a guess.
            setMapping(mapping, csv?.let(DesktopContactsCsv::guess).orEmpty())
            // Null contacts leave rows null, so the next confirm builds a preview instead of
            // importing.
            setRows(rows, contacts?.let { DesktopContactImport.preview(model.contacts, it) })
            setError(error, false)
        }
    })
}

internal fun buildContactPreview(
    model: DesktopModel,
    table: MutableState<DesktopCsvTable?>,
    mapping: MutableState<List<DesktopCsvColumn>>,
    rows: MutableState<List<DesktopContactImportRow>?>,
    error: MutableState<Boolean>,
) {
    // No preview is rebuilt while the model is busy.
    if (model.busy) return
    val csv = getTable(table) ?: return
    try {
        setRows(
            rows,
            DesktopContactImport.preview(
                model.contacts,
                DesktopContactsCsv.contacts(csv, getMapping(mapping)),
            ),
        )
        setError(error, false)
    } catch (e: Exception) {
        // Rows keep their previous value when the mapping cannot be applied. Only the error flag
        // changes.
        setError(error, true)
    }
}

private fun confirmContactImport(
    model: DesktopModel,
    dismiss: () -> Unit,
    rows: MutableState<List<DesktopContactImportRow>?>,
    table: MutableState<DesktopCsvTable?>,
    mapping: MutableState<List<DesktopCsvColumn>>,
    error: MutableState<Boolean>,
) {
    // The first confirm only builds the preview. A later confirm imports it.
    if (getRows(rows) == null) {
        buildContactPreview(model, table, mapping, rows, error)
    } else if (!model.busy && getRows(rows)?.any { it.action != DesktopContactImportAction.SKIP } == true) {
        model.importContacts(getRows(rows).orEmpty(), dismiss)
    }
}

private fun getExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setExpanded(expanded: MutableState<Boolean>, z: Boolean) {
    expanded.value = z
}
