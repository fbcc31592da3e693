package pl.aldemex.desktop

/** Parsed CSV import table. */
internal data class DesktopCsvTable(
    val headers: List<String>,
    val rows: List<List<String>>,
) {
    /** Redacted so the imported contents don't show up when the table is printed. */
    override fun toString(): String = "DesktopCsvTable(redacted)"
}
