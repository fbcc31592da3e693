/*
 * Holds a start–end range with a seek time and probability.
 */
package pl.aldemex.desktop

internal data class DesktopUncertainNumber(val start: Int, val end: Int, val seekMs: Long, val probability: Float)
