/*
 * Temporarily shifts a microphone's channel volumes and restores them on close, but gives up
 * ownership once the device's range, step or levels differ from what the lease last set. The
 * original volume is read once at construction; expected holds the levels the lease believes the
 * device has, and inspect compares against it. adjust moves every channel by the same offset from
 * the loudest original channel, keeping their balance.
 */
package pl.aldemex.desktop

internal class WindowsMicrophoneGainLease(
    val input: String,
    private val api: WindowsMicrophoneApi,
) : MicrophoneLevelLease {
    private val original = api.read(input)
    private var expected = original.channels
    private var requested = original.channels.max()
    private var changed = false
    private var released = false
    override val initiallyZero: Boolean = original.scalar == 0.0
    override var sourceMuted: Boolean = original.muted
        private set
    override val ownsVolume: Boolean get() = !released

    override fun inspect(): Boolean {
        if (released) return false
        val current = api.read(input)
        sourceMuted = current.muted
        if (current.minimum != original.minimum || current.maximum != original.maximum ||
            current.step != original.step || current.channels != expected
        ) released = true
        return !released
    }

    /**
     * Example: channels [-10, -12], requested -10, delta -1 gives next -11 and writes [-11, -13].
     * Raising is capped at 0.0 and the device maximum.
     */
    override fun adjust(deltaDb: Double) {
        require(deltaDb.isFinite() && deltaDb in -1.0..0.05)
        if (initiallyZero || !inspect() || sourceMuted) return
        val ceiling = minOf(original.maximum, if (deltaDb > 0.0) 0.0 else maxOf(original.channels.max(), 0.0))
        val next = (requested + deltaDb).coerceIn(original.minimum, maxOf(ceiling, original.minimum))
        // When requested already sits above the ceiling, a positive step would lower it, so it is
        // skipped.
        if (deltaDb > 0.0 && next < requested) return
        requested = next
        val updated = original.channels.map { (it + next - original.channels.max()).coerceIn(original.minimum, original.maximum) }
        if (updated == expected) return
        val previous = expected
        expected = updated
        changed = true
        try {
            api.write(input, updated)
        } catch (failure: Exception) {
            // Accept the device's current levels only if every channel matches either the old or the new value.
            val actual = runCatching { api.read(input).channels }.getOrNull()
            if (actual != null && actual.size == previous.size && actual.indices.all { actual[it] == previous[it] || actual[it] == updated[it] }) expected = actual
            throw failure
        }
        // Rereading after the write stores whatever levels the device actually applied, so the
        // next inspect does not release on its own rounding.
        expected = api.read(input).channels
    }

    override fun close() {
        if (released) return
        // Restoring happens only if this lease changed the volume and still owns it; if the write
        // or check throws, released stays false and close can run again.
        if (changed && inspect()) {
            api.write(input, original.channels)
            expected = original.channels
            check(api.read(input).channels == original.channels)
        }
        released = true
    }
}
