/*
 * Counts open capture sessions atomically; capture counts as active if any session is open or
 * native desktop capture reports active.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.bridge.NativeSipBridge
import java.util.concurrent.atomic.AtomicInteger

object WindowsCaptureActivity {
    private val count = AtomicInteger()
    fun opened() { count.incrementAndGet() }
    fun closed() { count.decrementAndGet() }
    fun testActive() = count.get() > 0
    fun active() = testActive() || NativeSipBridge().nativeDesktopCaptureActive()
}
