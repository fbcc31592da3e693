package pl.aldemex.desktop

class DesktopRecordingSession internal constructor(
    val id: String,
    private val source: DesktopRecordingSource,
    private val sessionId: Long,
    private val writer: DesktopWavWriter,
    private val authorized: () -> Boolean,
    private val finished: (Boolean) -> Unit,
) : AutoCloseable {
    private val pcm = ShortArray(10240)
    private val info = LongArray(4)
    private var nextSequence = -1L
    private var closed = false

    var incomplete = false
        private set

    val durationMs: Long
        get() = writer.dataBytes * 1000L / 64000

    fun step(): Boolean {
        if (closed) return false
        return try {
            if (!authorized()) {
                close()
                return false
            }
            repeat(8) {
                // Up to eight pulls per step; a short or empty block returns early, so one step
                // never loops unbounded.
                val frames = source.pull(sessionId, pcm, info)
                // The 10240-short buffer holds at most 16 frames of 640 shorts, so larger counts
                // are treated as errors.
                if (frames in 1..16) {
                    // A gap in the sequence or a flagged block marks the recording as incomplete.
                    if ((nextSequence >= 0 && nextSequence != info[0]) || (info[2] and 8L) != 0L) {
                        incomplete = true
                    }
                    // The next block is expected to start right after this one's frames, e.g.
                    // sequence 100 with 16 frames expects 116.
                    nextSequence = info[0] + frames
                    writer.append(pcm, frames * 640)
                    // Zeroing keeps one block's samples from lingering into the next pull or after
                    // close.
                    pcm.fill(0)
                    if (frames < 16) return true
                } else if (frames == 0) {
                    return true
                } else {
                    when {
                        // -5 ends the session without marking it incomplete; any other negative
                        // count does mark it.
                        frames == -5 -> {
                            close()
                            return false
                        }
                        else -> {
                            incomplete = true
                            close()
                            return false
                        }
                    }
                }
            }
            true
        } catch (_: Exception) {
            incomplete = true
            close()
            false
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // A throwing or negative stop still lets the writer close and the callback run.
        val stopped = runCatching { source.stop(sessionId) }.getOrDefault(-1)
        if (stopped < 0) incomplete = true
        var meaningful = false
        try {
            writer.close()
            meaningful = writer.dataBytes > 0
        } catch (_: Exception) {
            incomplete = true
        } finally {
            pcm.fill(0)
            info.fill(0)
            // The callback runs even when closing the writer fails; its exceptions surface as
            // DesktopRecordingException.
            recordingOperation { finished(meaningful) }
        }
    }
}

private inline fun <T> recordingOperation(action: () -> T): T =
    try {
        action()
    } catch (_: Exception) {
        throw DesktopRecordingException()
    }
