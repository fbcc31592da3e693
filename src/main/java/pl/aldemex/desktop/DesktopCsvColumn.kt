/*
 * Pairs a CSV column's target field with a phone group number, which defaults to 0.
 */
package pl.aldemex.desktop

internal data class DesktopCsvColumn(
    val field: DesktopCsvField,
    val phoneGroup: Int = 0,
)
