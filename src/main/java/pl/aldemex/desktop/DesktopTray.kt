/*
 * Runs a Python status-notifier script as a child process to show a tray icon, and talks to it in
 * lines of text. On construction it writes the script and a 64x64 ARGB icon to a temp directory
 * and starts the process. A daemon thread reads the script's output and passes READY, SHOW, DND
 * and QUIT lines to the callbacks on the Swing thread. update sends menu labels and the
 * do-not-disturb state over stdin, and close stops the process and deletes the directory.
 */
package pl.aldemex.desktop

import java.awt.image.BufferedImage
import java.io.BufferedWriter
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

internal class DesktopTray(
    private val action: (String) -> Unit,
    private val availability: (Boolean) -> Unit,
) : TrayPlatform {
    private val directory = Files.createTempDirectory("bitcaller-tray-")
    private var process: Process? = null
    private var writer: BufferedWriter? = null

    init {
        try {
            val script = directory.resolve("status-notifier.py")
            requireNotNull(javaClass.getResourceAsStream("/integration/status-notifier.py")).use {
                Files.copy(it, script)
            }
            val source = requireNotNull(javaClass.getResourceAsStream("/branding/bitcaller.png")).use(ImageIO::read)
            val icon = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
            icon.createGraphics().apply {
                drawImage(source, 0, 0, 64, 64, null)
                dispose()
            }
            // Pixels are stored row by row as big-endian 32-bit ARGB ints, which is ByteBuffer's
            // default order, giving 64 × 64 × 4 = 16384 bytes.
            val image = ByteBuffer.allocate(64 * 64 * Int.SIZE_BYTES)
            repeat(64) { y -> repeat(64) { x -> image.putInt(icon.getRGB(x, y)) } }
            val iconPath = directory.resolve("icon.argb")
            Files.write(iconPath, image.array())
            process = ProcessBuilder("/usr/bin/python3", "-B", script.toString(), iconPath.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val process = checkNotNull(process)
            writer = process.outputStream.bufferedWriter()
            // Each line is passed on through invokeLater so callbacks run on the Swing thread, and
            // unrecognised lines are ignored.
            Thread({
                try {
                    process.inputStream.bufferedReader().useLines { events ->
                        events.forEach { event -> SwingUtilities.invokeLater {
                            when (event) {
                                "READY 1" -> availability(true)
                                "READY 0" -> availability(false)
                                "SHOW", "DND", "QUIT" -> action(event)
                            }
                        } }
                    }
                } catch (exception: Exception) {
                    // A read failure ends the event loop; the tray is then reported unavailable.
                }
                // Runs once output ends or reading fails, so an exited script reports the tray
                // unavailable.
                SwingUtilities.invokeLater { availability(false) }
            }, "bitcaller-tray").apply {
                isDaemon = true
                start()
            }
        } catch (exception: Exception) {
            // A failure at any setup step removes what was created and reports the tray
            // unavailable.
            close()
            availability(false)
        }
    }

    override fun update(text: DesktopText, dnd: Boolean) {
        // Labels are Base64-encoded so spaces or newlines in the text cannot split the
        // space-separated line, e.g. "1 <show> <dnd> <quit>" when dnd is true.
        val labels = listOf("desktop_tray_show", "pr_do_not_disturb", "desktop_tray_quit")
            .map { Base64.getEncoder().encodeToString(text[it].toByteArray(Charsets.UTF_8)) }
        try {
            // Does nothing when setup failed or close already ran, since writer is then null.
            writer?.apply {
                write("${if (dnd) 1 else 0} ${labels.joinToString(" ")}")
                newLine()
                flush()
            }
        } catch (exception: Exception) {
            availability(false)
        }
    }

    @Synchronized
    override fun close() {
        runCatching { writer?.close() }
        writer = null
        // Closing stdin first lets the script exit by itself; it gets 2 s before destroy and 1
        // more before a forced kill.
        process?.let { current ->
            if (!current.waitFor(2, TimeUnit.SECONDS)) {
                current.destroy()
                if (!current.waitFor(1, TimeUnit.SECONDS)) current.destroyForcibly()
            }
        }
        process = null
        // Only entries directly inside the directory are deleted, which covers the script and the
        // icon file.
        if (Files.exists(directory)) Files.list(directory).use { it.forEach(Files::deleteIfExists) }
        Files.deleteIfExists(directory)
    }
}
