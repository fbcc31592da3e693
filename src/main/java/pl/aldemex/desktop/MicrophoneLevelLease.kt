/*
 * Contract for temporarily owning and adjusting a microphone's level, ended by close.
 */
package pl.aldemex.desktop

interface MicrophoneLevelLease : AutoCloseable {
    val ownsVolume: Boolean
    val sourceMuted: Boolean
    val initiallyZero: Boolean

    fun inspect(): Boolean

    fun adjust(deltaDb: Double)
}
