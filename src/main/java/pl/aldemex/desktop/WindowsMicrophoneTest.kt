/*
 * Runs a microphone level test on one daemon worker thread: start opens the selected input through
 * the backend, reads 1600-byte PCM buffers in a loop and reports each buffer's RMS through level.
 * The caller's thread and the worker share running, closed and input under the instance lock. The
 * worker rechecks active() after each blocking step, so a close during the access check, the open
 * or a read stops the loop and suppresses callbacks. Failures go to failed as string keys, and the
 * finally block closes the line, clears state and reports level 0.
 */
package pl.aldemex.desktop

import java.util.concurrent.Executors

internal class WindowsMicrophoneTest(
    private val level: (Float) -> Unit,
    private val failed: (String) -> Unit,
    private val backend: WindowsSoundBackend = WindowsJavaSound(),
    private val accessDenied: (String) -> Boolean = { false },
) : MicrophoneTestPlatform {
    // A single thread means at most one capture loop runs at a time, and as a daemon it does not
    // keep the JVM alive.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bitcaller-windows-microphone-test").apply { isDaemon = true }
    }
    // Kept so close() on the caller's thread can close the line the worker is reading from.
    private var input: WindowsSoundInput? = null
    private var running = false
    private var closed = false

    @Synchronized
    override fun start(selected: String) {
        // A repeated start while running, or any start after close, is ignored; running is reset
        // only by the worker's finally block or close.
        if (closed || running) return
        running = true
        worker.execute {
            var line: WindowsSoundInput? = null
            var opened = false
            val pcm = ByteArray(1600)
            try {
                if (!active()) return@execute
                if (accessDenied(selected)) {
                    if (active()) failed("desktop_windows_microphone_denied")
                    return@execute
                }
                if (!active()) return@execute
                line = backend.input(selected, WindowsRinger.PCM)
                // Rechecking under the lock stops close from running between the check and
                // publishing input; if already closed, the line is closed in finally.
                synchronized(this) {
                    if (!active()) return@execute
                    input = line
                    WindowsCaptureActivity.opened()
                    opened = true
                }
                while (active()) {
                    val count = line!!.read(pcm)
                    // A zero or negative count is treated as the device being lost.
                    if (count <= 0) {
                        if (active()) failed("desktop_microphone_unavailable")
                        return@execute
                    }
                    if (active()) level(DesktopMicrophoneTest.rms(pcm, count))
                    // Wipe captured samples before the next read.
                    pcm.fill(0)
                }
            } catch (_: Exception) {
                if (active()) failed("desktop_microphone_unavailable")
            } finally {
                pcm.fill(0)
                runCatching { line?.close() }
                // closed() is called only when opened() ran.
                if (opened) WindowsCaptureActivity.closed()
                synchronized(this) {
                    input = null
                    running = false
                }
                level(0f)
            }
        }
    }

    @Synchronized
    private fun active(): Boolean = running && !closed

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        running = false
        runCatching { input?.close() }
        input = null
        worker.shutdown()
    }
}
