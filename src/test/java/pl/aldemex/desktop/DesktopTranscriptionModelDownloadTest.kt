/*
 * Drives DesktopTranscriptionModelManager downloads against a local HTTPS server that serves two
 * fixed byte arrays and records each request's Range header. The server starts lazily on the first
 * manager() call. That same call creates the TLS context the manager's connections trust, and the
 * server is stopped after each test. Each test starts a download, polls snapshot() until the
 * status is READY or FAILED, and then checks the files and the recorded ranges.
 */
package pl.aldemex.desktop

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopTranscriptionModelDownloadTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Fixed contents; the expected checksums are computed from these same arrays.
     */
    private val model = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val vad = ByteArray(4_000) { (it % 7).toByte() }
    /**
     * Written on the server's handler thread and read on the test thread, so the list is
     * synchronized.
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var tls: SSLContext
    /**
     * Lazy, so the first access runs serve(), which also assigns tls. manager() reads
     * server.address before any connection needs tls.
     */
    private val server by lazy { serve() }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `an interrupted download resumes with a range request and is verified`() {
        val root = Files.createDirectories(dir.resolve("models"))
        // A partial file holding the first 100,000 bytes, as an interrupted run would leave it.
        Files.write(root.resolve("model.bin.part"), model.copyOf(100_000))
        val manager = manager(root, sha(model))
        manager.download()
        val state = settled(manager)
        assertEquals(DesktopTranscriptionModelStatus.READY, state.status, state.message)
        // The model is fetched first, with an open-ended range starting at the partial file's
        // size. The VAD file is fetched whole, with no Range header.
        assertEquals(listOf("bytes=100000-", ""), ranges)
        assertArrayEquals(model, Files.readAllBytes(root.resolve("model.bin")))
        assertFalse(Files.exists(root.resolve("model.bin.part")))
        // downloadedBytes counts both artifacts: 300,000 plus 4,000.
        assertEquals(model.size + vad.size.toLong(), state.downloadedBytes)
    }

    @Test
    fun `a file whose checksum does not match is refused and removed`() {
        val root = dir.resolve("models")
        // The model is given the VAD file's checksum, so its bytes cannot match.
        val manager = manager(root, sha(vad))
        manager.download()
        val state = settled(manager)
        assertEquals(DesktopTranscriptionModelStatus.FAILED, state.status)
        assertEquals("desktop_transcription_error_checksum", state.message)
        assertFalse(Files.exists(root.resolve("model.bin")))
        assertFalse(Files.exists(root.resolve("model.bin.part")))
    }

    /**
     * usableSpace reports 1 TiB, so the space check never blocks. Each connection uses the test's
     * TLS context, so the keytool certificate is accepted.
     */
    private fun manager(root: Path, modelSha: String): DesktopTranscriptionModelManager {
        val base = "https://localhost:${server.address.port}"
        return DesktopTranscriptionModelManager(
            root,
            listOf(
                DesktopTranscriptionArtifact("model.bin", "$base/model.bin", model.size.toLong(), modelSha),
                DesktopTranscriptionArtifact("vad.bin", "$base/vad.bin", vad.size.toLong(), sha(vad)),
            ),
            usableSpace = { 1L shl 40 },
            connection = { uri -> (uri.toURL().openConnection() as HttpsURLConnection).apply { sslSocketFactory = tls.socketFactory } },
        )
    }

    private fun settled(manager: DesktopTranscriptionModelManager): DesktopTranscriptionModelState {
        // A 60-second deadline, polled every 20 ms.
        val deadline = System.nanoTime() + 60_000_000_000L
        while (true) {
            val state = manager.snapshot()
            if (state.status == DesktopTranscriptionModelStatus.READY || state.status == DesktopTranscriptionModelStatus.FAILED) return state
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** An HTTPS server on this machine, with a certificate for localhost made by keytool, that honours Range. */
    private fun serve(): HttpsServer {
        val store = dir.resolve("server.p12")
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "password", "-keypass", "password",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // A failed keytool run stops the test here instead of at the keystore load.
        check(process.waitFor() == 0)
        // The same keystore supplies both the server key and the trust anchor for client
        // connections.
        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(store).use { load(it, "password".toCharArray()) } }
        tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(keys, "password".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
                null,
            )
        }
        // Loopback address and port 0: the system picks a free port, which manager() reads back.
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.path == "/model.bin") model else vad
                val range = exchange.requestHeaders.getFirst("Range").orEmpty()
                ranges += range
                // Only the form "bytes=N-" is parsed; a missing header gives "" and so offset 0.
                val offset = range.removePrefix("bytes=").removeSuffix("-").toIntOrNull() ?: 0
                // Example: offset 100,000 on the 300,000-byte model sends status 206,
                // Content-Range bytes 100000-299999/300000 and a 200,000-byte body.
                if (offset > 0) exchange.responseHeaders.add("Content-Range", "bytes $offset-${body.size - 1}/${body.size}")
                exchange.sendResponseHeaders(if (offset > 0) 206 else 200, (body.size - offset).toLong())
                exchange.responseBody.use { it.write(body, offset, body.size - offset) }
            }
            start()
        }
    }

    /**
     * Lowercase hex SHA-256, the form the artifacts carry.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
