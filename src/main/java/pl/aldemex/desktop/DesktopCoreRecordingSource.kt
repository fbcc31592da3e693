package pl.aldemex.desktop

/**
 * Recording source bound to one captured generation and call; it may only be
 * used from the owner thread.
 */
internal class DesktopCoreRecordingSource(
    private val ownerThread: Thread,
    private val core: DesktopCore,
    private val capturedGeneration: Long,
    private val capturedCallId: Long,
) : DesktopRecordingSource {
    /**
     * Every call must come from the thread given at construction; any other thread fails with
     * IllegalArgumentException.
     */
    private fun onOwner() = require(Thread.currentThread() === ownerThread)

    override fun start(): Long {
        onOwner()
        // The generation and call id captured at construction are passed on, so the session stays
        // tied to the call it was created for.
        return core.nativeBridge().nativeRecordingStart(capturedGeneration, capturedCallId)
    }

    override fun pull(sessionId: Long, pcm: ShortArray, info: LongArray): Int {
        onOwner()
        return core.nativeBridge().nativeRecordingPull(sessionId, pcm, info)
    }

    override fun stop(sessionId: Long): Int {
        onOwner()
        return core.nativeBridge().nativeRecordingStop(sessionId)
    }
}
