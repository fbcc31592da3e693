/*
 * Holds two nullable readings: whether on AC, and idle time in milliseconds.
 */
package pl.aldemex.desktop

data class DesktopTranscriptionConditions(val onAc: Boolean?, val idleMillis: Long?)
