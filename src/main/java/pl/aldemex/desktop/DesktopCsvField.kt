/*
 * Lists the field kinds a CSV column can map to, including IGNORE.
 */
package pl.aldemex.desktop

internal enum class DesktopCsvField { IGNORE, NAME, GIVEN_NAME, FAMILY_NAME, COMPANY, NOTE, NUMBER, LABEL }
