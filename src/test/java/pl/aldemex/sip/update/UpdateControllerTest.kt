/*
 * Serves a release description from a local HTTP server and checks that after check the controller
 * settles on the signature-failure status and offers no release.
 */
package pl.aldemex.sip.update

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UpdateControllerTest {
    @Test
    fun `a release whose signature cannot be verified is refused`() {
        // The version is far above the current 1.0.0, so the refusal cannot come from the version
        // comparison.
        val description = "version=99.0.0\nsha256=${"0".repeat(64)}\ndeb=p.deb\nsignature=AAAA\n".toByteArray()
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/release.properties") { exchange ->
                exchange.sendResponseHeaders(200, description.size.toLong())
                exchange.responseBody.use { it.write(description) }
            }
            start()
        }
        try {
            val feed = URI("http://127.0.0.1:${server.address.port}/")
            val controller = UpdateController(UpdatePackage.DEB, "1.0.0", feed, Files.createTempDirectory("updates").toFile())
            val states = LinkedBlockingQueue<UpdateState>()
            // Only states with working false are queued, so the poll waits for the outcome of
            // check and skips progress states.
            controller.observe { if (!it.working) states += it }
            controller.check()
            val state = states.poll(10, TimeUnit.SECONDS)!!
            assertEquals("update_signature_failed", state.status)
            assertNull(state.release)
        } finally {
            server.stop(0)
        }
    }
}
