/*
 * Starts a private PulseAudio daemon with a null source "mic" and a null sink "speaker" in a
 * temporary HOME and XDG_RUNTIME_DIR. It then drives DesktopEchoCancellation through a pactl
 * runner bound to that daemon's socket. The steps run in order: open with the flag off, open with
 * it on, close, open an unknown microphone, and check the built-in laptop default.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Echo cancellation against a private PulseAudio server with a null microphone and speaker. */
class DesktopEchoCancellationTest {
    @Test
    fun sessionLoadsTheEchoCancelModelAndClosingUnloadsIt() {
        val home = Files.createTempDirectory("pulse-test")
        val socket = home.resolve("native")
        // -n skips the default start script, so only the listed modules load. --exit-idle-time=-1
        // keeps the daemon running while no client is connected.
        val server = ProcessBuilder(
            "pulseaudio", "--daemonize=no", "--exit-idle-time=-1", "--use-pid-file=no", "-n",
            "--load=module-native-protocol-unix socket=$socket",
            "--load=module-null-sink sink_name=speaker", "--load=module-null-source source_name=mic",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["HOME"] = home.toString(); environment()["XDG_RUNTIME_DIR"] = home.toString() }.start()
        // Reads all output before waitFor, then throws IllegalStateException carrying that output
        // if pactl fails or runs past ten seconds.
        val run = { arguments: List<String> ->
            val process = ProcessBuilder(listOf("pactl", "--server=unix:$socket") + arguments).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0) { output }
            output
        }
        try {
            // Sleeps 100 ms after each failed "info", at most 50 times. Once the daemon answers,
            // the remaining passes only rerun "info".
            repeat(50) { if (runCatching { run(listOf("info")) }.isFailure) Thread.sleep(100) }
            // With echo cancellation off, open returns null.
            assertNull(DesktopEchoCancellation.open(false, "mic", "speaker", run))
            val session = DesktopEchoCancellation.open(true, "mic", "speaker", run)!!
            assertTrue(run(listOf("list", "short", "sources")).contains(session.inputDevice))
            assertTrue(run(listOf("list", "short", "sinks")).contains(session.outputDevice))
            // The echo-cancel devices are never offered as the user's own microphone or speaker.
            assertFalse(DesktopAudio.selectableDevice(session.inputDevice) || DesktopAudio.selectableDevice(session.outputDevice))
            session.close()
            // Closing the session removes its echo-cancel source from the daemon.
            assertFalse(run(listOf("list", "short", "sources")).contains(session.inputDevice))
            assertThrows<DesktopEchoCancellation.Unavailable> { DesktopEchoCancellation.open(true, "no-such-mic", "speaker", run) }
            // Null devices are no laptop's built-in speaker and microphone.
            assertFalse(DesktopEchoCancellation.defaultForBuiltInLaptop("mic", "speaker", run))
        } finally {
            // The daemon is stopped even when an assertion fails.
            server.destroy()
            server.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
