package pl.aldemex.desktop

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DesktopInstanceTest {
    @Test
    fun secondLaunchHandsItsArgumentsToTheFirst() {
        val root = Files.createTempDirectory("instance-test")
        val received = LinkedBlockingQueue<Array<String>>()
        val first = DesktopInstance.acquire(root, emptyArray()) { received.put(it) }
        assertNotNull(first)
        first!!.use {
            // The second launch gets null and hands its arguments over; the first receives them
            // whole and in order.
            assertNull(DesktopInstance.acquire(root, arrayOf("tel:+48 600 100 200", "--activation-token=x")) {})
            assertArrayEquals(arrayOf("tel:+48 600 100 200", "--activation-token=x"), received.poll(2, TimeUnit.SECONDS))
            // The hand-over leaves the first instance's lock in place: another process cannot take it.
            val lock = "import fcntl, sys; fcntl.lockf(open(sys.argv[1], 'a'), fcntl.LOCK_EX | fcntl.LOCK_NB)"
            // LOCK_NB makes lockf fail at once instead of waiting, so a non-zero exit shows the
            // lock is still held.
            assertNotEquals(0, ProcessBuilder("python3", "-c", lock, root.resolve("instance.lock").toString()).start().waitFor())
            // A launch whose arguments break the limits is refused before anything is sent.
            assertThrows<IllegalArgumentException> { DesktopInstance.acquire(root, arrayOf("a\nb")) {} }
            // Nine arguments are over the limit.
            assertThrows<IllegalArgumentException> { DesktopInstance.acquire(root, Array(9) { "x" }) {} }
        }
        // Once the first instance is closed the next launch becomes the owner.
        DesktopInstance.acquire(root, emptyArray()) {}.also(::assertNotNull)!!.close()
    }
}
