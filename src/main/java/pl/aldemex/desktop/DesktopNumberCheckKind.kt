/*
 * Names the two kinds of number check: city and extension.
 */
package pl.aldemex.desktop

enum class DesktopNumberCheckKind { CITY, EXTENSION }
