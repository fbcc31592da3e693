/*
 * Creates and removes a desktop-entry autostart file that launches the app with --background. The
 * config root is XDG_CONFIG_HOME when that is absolute, otherwise ~/.config. enabled recognizes
 * the file by its marker key when Hidden=true is absent. setEnabled refuses symlinks and files
 * lacking the marker, then either deletes the file or writes a new entry through a temporary file
 * and an atomic rename. When APPIMAGE is set, the entry targets the path returned by
 * DesktopInstallation.install instead of the raw launcher.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

class DesktopAutostart(
    private val configRoot: Path = System.getenv("XDG_CONFIG_HOME")
        ?.takeIf(String::isNotBlank)?.let(Path::of)?.takeIf(Path::isAbsolute)
        ?: Path.of(System.getProperty("user.home"), ".config"),
    private val launcher: String? = System.getenv("APPIMAGE") ?: System.getenv("BITCALLER_LAUNCHER"),
    private val appImage: String? = System.getenv("APPIMAGE"),
) : AutostartPlatform {
    private val directory get() = configRoot.resolve("autostart")
    private val file get() = directory.resolve("bitcaller.desktop")

    override fun available(): Boolean {
        val launcher = launcher ?: return false
        val path = Path.of(launcher)
        // Line breaks or NUL are rejected because the path is written into a single line of the
        // entry.
        return path.isAbsolute && Files.isExecutable(path) && launcher.none { it == '\n' || it == '\r' || it == 0.toChar() }
    }

    /**
     * Files over 8192 bytes count as not ours and are not read.
     */
    override fun enabled() =
        !Files.isSymbolicLink(file) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
            && Files.size(file) <= 8192 && Files.readString(file).let {
                "X-bitCaller-Autostart=true" in it && "Hidden=true" !in it
            }

    override fun setEnabled(enabled: Boolean) {
        require(!Files.isSymbolicLink(configRoot) && !Files.isSymbolicLink(directory) && !Files.isSymbolicLink(file))
        if (!enabled) {
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                // A file without the marker makes this throw instead of being deleted.
                check(enabled()) { "Foreign autostart file" }
                Files.delete(file)
            }
            return
        }
        check(available()) { "No installed launcher" }
        check(!Files.exists(file, LinkOption.NOFOLLOW_LINKS) || enabled()) { "Foreign autostart file" }
        val target = appImage?.let { DesktopInstallation(configRoot = configRoot, appImage = it).install().toString() }
            ?: launcher!!
        Files.createDirectories(directory)
        // The temporary file sits in the target directory with owner-only permissions, so the
        // atomic move stays within one directory.
        val temporary = Files.createTempFile(
            directory,
            ".bitcaller-",
            ".tmp",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        )
        try {
            Files.writeString(
                temporary,
                """
                [Desktop Entry]
                Type=Application
                Name=bitCaller
                Exec=${quoteExec(target)} --background
                Icon=bitcaller
                Terminal=false
                X-GNOME-Autostart-enabled=true
                X-bitCaller-Autostart=true
            """.trimIndent() + "\n",
            )
            Files.move(
                temporary,
                file,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * For example, /opt/a"b% becomes "/opt/a\\"b%%". The doubled backslash survives string
     * unescaping as one backslash that then escapes the quote, and %% stays a literal percent.
     */
    companion object {
        // Exec values are unescaped twice: once as a desktop-entry string, once as quoted arguments.
        fun quoteExec(value: String) = "\"" + value
            .replace("\\", "\\\\\\\\")
            .replace("\"", "\\\\\"")
            .replace("`", "\\\\`")
            .replace("$", "\\\\\$")
            .replace("%", "%%") + "\""
    }
}
