/*
 * Lists the ways a desktop call can end.
 */
package pl.aldemex.desktop

enum class DesktopCallOutcome { ANSWERED, MISSED, REJECTED, FAILED, BLOCKED, DO_NOT_DISTURB }
