/*
 * Tells whether a desktop call was received or placed.
 */
package pl.aldemex.desktop

enum class DesktopCallDirection { INCOMING, OUTGOING }
