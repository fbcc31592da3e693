package pl.aldemex.desktop

/** A ringer that never rings. */
class DesktopNoRinger : RingerPlatform {
    override fun update(incoming: Boolean, callId: Long, settings: DesktopSettings) = Unit

    override fun close() = Unit
}
