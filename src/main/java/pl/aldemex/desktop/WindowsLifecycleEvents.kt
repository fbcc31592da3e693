package pl.aldemex.desktop

/**
 * Reports a resume from sleep when the native source's revision has moved since the last check.
 */
internal class WindowsLifecycleEvents(private val source: WindowsLifecycleSource) : LifecycleEvents {
    private val started = source.start()
    private var revision = if (started) source.revision() else 0L

    @Synchronized
    override fun resumed(): Boolean {
        if (!started) return false
        val current = source.revision()
        if (current == revision) return false
        revision = current
        return true
    }

    override fun close() {
        if (started) source.stop()
    }
}
