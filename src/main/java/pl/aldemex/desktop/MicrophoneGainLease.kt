/*
 * Lowers or raises a microphone source's volume in small decibel steps through the injected
 * command runner, and puts the starting volumes back on close. It remembers the volumes it last
 * wrote or read back in expected. inspect compares these with a fresh read and gives up ownership
 * for good when the device or its volumes differ. adjust checks ownership through inspect before
 * each write, and close restores the volumes only while the lease still owns them.
 */
package pl.aldemex.desktop

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

class MicrophoneGainLease(
    val original: MicrophoneSource,
    private val run: (List<String>) -> String,
) : MicrophoneLevelLease {
    private var expected = original.volumes
    private var changed = false
    private var released = false
    /**
     * The loudest channel at the start; every channel is scaled against it, so the balance between
     * channels is kept.
     */
    private val initialMax = original.volumes.max()
    /**
     * The level is tracked in decibels on its own, so rounding of the written volumes does not
     * build up over many steps.
     */
    private var requestedDb = db(initialMax)
    override var sourceMuted = original.muted
        private set

    override val ownsVolume get() = !released
    override val initiallyZero get() = initialMax == 0

    override fun inspect(): Boolean {
        if (released) return false
        val now = MicrophoneSource.read(original.name, run)
        sourceMuted = now.muted
        // Any outside change, including rounding that was not read back, ends ownership, and it is
        // never regained.
        if (!original.sameDevice(now) || now.volumes != expected) released = true
        return !released
    }

    override fun adjust(deltaDb: Double) {
        // Each call cuts by at most 1 dB or raises by at most 0.05 dB.
        require(deltaDb in -1.0..0.05)
        // A zero starting volume cannot be scaled, because the channel ratios divide by
        // initialMax.
        if (initialMax == 0 || !inspect() || sourceMuted) return
        check(original.decibels)
        val ceiling = if (deltaDb > 0) 0.0 else max(db(initialMax), 0.0)
        // The range is from the starting level or -60 dB, whichever is lower, up to 0 dB when
        // raising. For example, a source that starts at +3 dB stays at +3 when raised, because
        // 3.05 is clamped to 0 and the next line returns.
        val nextDb = (requestedDb + deltaDb).coerceIn(min(db(initialMax), -60.0), max(ceiling, min(db(initialMax), -60.0)))
        if (deltaDb > 0 && nextDb < requestedDb) return
        requestedDb = nextDb
        // This inverts db; for -6 dB the maximum is NORMAL × 10^-0.1, about 0.794 × NORMAL.
        val maximum = (MicrophoneSource.NORMAL * 10.0.pow(nextDb / 60)).roundToInt()
        val next = original.volumes.map { (it.toDouble() * maximum / initialMax).roundToInt() }
        if (next == expected) return
        val previous = expected
        expected = next
        // This is set before the write, so close still restores if the write half succeeds.
        changed = true
        try {
            run(listOf("set-source-volume", original.id) + next.map(Int::toString))
        } catch (failure: Exception) {
            // Keep tracking the old volumes if the write did not take effect.
            val actual = runCatching { MicrophoneSource.read(original.name, run) }.getOrNull()
            if (actual?.volumes == previous) expected = previous
            throw failure
        }
        // The device may round the values, so the read-back volumes become expected; otherwise
        // inspect would treat the rounding as an outside change.
        val actual = MicrophoneSource.read(original.name, run)
        check(original.sameDevice(actual))
        expected = actual.volumes
    }

    override fun close() {
        if (released) return
        // If someone else changed the volume, their setting is left alone.
        if (changed && inspect()) {
            run(listOf("set-source-volume", original.id) + original.volumes.map(Int::toString))
            expected = original.volumes
            check(MicrophoneSource.read(original.name, run).volumes == original.volumes)
        }
        released = true
    }

    companion object {
        // Cubic volume scale: 65536 is 0 dB, a zero volume counts as -180 dB.
        private fun db(volume: Int) = if (volume == 0) -180.0 else 60 * log10(volume / MicrophoneSource.NORMAL.toDouble())
    }
}
