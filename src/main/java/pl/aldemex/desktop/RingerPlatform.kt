/*
 * Declares a closeable platform hook that is told whether a call is incoming, along with the call
 * id and current settings.
 */
package pl.aldemex.desktop

interface RingerPlatform : AutoCloseable {
    fun update(
        incoming: Boolean,
        callId: Long,
        settings: DesktopSettings,
    )
}
