/*
 * Builds a temporary home with a fake AppImage and a mimeapps.list, then checks
 * DesktopInstallation's install, handler registration, refresh and decline steps against those
 * files.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopInstallationTest {
    @Test
    fun appImageIsInstalledAsDefaultHandlerAndANewerImageReplacesIt() {
        val home = Files.createTempDirectory("installation-test")
        val image = Files.writeString(home.resolve("bitCaller-1.AppImage"), "image 1")
        val config = home.resolve("config").also(Files::createDirectories)
        // Starts with tel handled by another application and an unrelated text/plain entry, so the
        // test can see which entries install changes.
        Files.writeString(config.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/tel=other.desktop\ntext/plain=editor.desktop\n")
        val installation = DesktopInstallation(config, image.toString(), home.resolve("data"))
        assertTrue(installation.shouldAsk())
        val target = installation.install()
        assertEquals("image 1", Files.readString(target))
        assertTrue(installation.installed() && !installation.shouldAsk())
        val handlers = Files.readAllLines(config.resolve("mimeapps.list"))
        // drop(1) skips the section header. The order shows tel replaced in place, the two other
        // schemes inserted after it, and text/plain kept last.
        assertEquals(listOf("x-scheme-handler/tel", "x-scheme-handler/sip", "x-scheme-handler/bitcaller", "text/plain"),
            handlers.drop(1).map { it.substringBefore('=') })
        assertTrue(handlers.drop(1).take(3).all { it.endsWith("=bitcaller.desktop") })
        assertTrue(Files.readString(home.resolve("data/applications/bitcaller.desktop")).contains("MimeType=x-scheme-handler/tel;"))

        // Running the installed copy changes nothing; running a newer download replaces it.
        assertFalse(DesktopInstallation(config, target.toString(), home.resolve("data")).refreshIfInstalled())
        Files.writeString(image, "image 2")
        // After the source image changes, the first instance copies it over the target and returns
        // true.
        assertTrue(installation.refreshIfInstalled())
        assertEquals("image 2", Files.readString(target))
    }

    @Test
    fun declineIsRememberedAndNoAppImageMeansNothingToAsk() {
        val home = Files.createTempDirectory("installation-test")
        val image = Files.writeString(home.resolve("b.AppImage"), "x")
        DesktopInstallation(home, image.toString(), home).decline()
        // A fresh instance with the same config directory reads the earlier decline back.
        assertFalse(DesktopInstallation(home, image.toString(), home).shouldAsk())
        // With a null image path, shouldAsk is false even in a config directory that has no
        // decline.
        assertFalse(DesktopInstallation(home.resolve("other"), null, home).shouldAsk())
    }
}
