/*
 * Wraps java.nio creation and opening of files and directories so they end up restricted to their
 * owner. On Windows, a path is created without the caller's attributes and then passed to the
 * platform's protectPath. Elsewhere, the caller's attributes or owner-only POSIX modes are
 * applied. Every call reads DesktopPlatforms.current, so on an unsupported system it throws.
 */
package pl.aldemex.desktop

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

object DesktopPrivateFiles {
    private val windows: WindowsDesktopPlatform?
        get() = DesktopPlatforms.current as? WindowsDesktopPlatform

    /**
     * Directories get rwx------ and files get rw-------. The POSIX branch runs whenever the
     * Windows chain yields null, such as on Linux.
     */
    fun protect(path: Path, directory: Boolean) {
        windows?.system?.protectPath(path, directory)
            ?: Files.setPosixFilePermissions(
                path,
                PosixFilePermissions.fromString(if (directory) "rwx------" else "rw-------"),
            )
    }

    fun setPosixFilePermissions(
        path: Path,
        mode: Set<PosixFilePermission>,
        vararg options: LinkOption,
    ): Path {
        // On Windows, the requested mode and link options are ignored. The path is protected as a
        // file or directory, judged without following links.
        windows?.system?.protectPath(path, Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
            ?: Files.getFileAttributeView(path, PosixFileAttributeView::class.java, *options)
                .setPermissions(mode)
        return path
    }

    /**
     * Only the Windows branch calls protect; the POSIX branch relies on the attributes the caller
     * passes.
     */
    fun createDirectories(path: Path, vararg attrs: FileAttribute<*>): Path =
        if (windows == null) Files.createDirectories(path, *attrs) else Files.createDirectories(path)
            .also { protect(it, directory = true) }

    fun createDirectory(path: Path, vararg attrs: FileAttribute<*>): Path =
        if (windows == null) Files.createDirectory(path, *attrs) else Files.createDirectory(path)
            .also { protect(it, directory = true) }

    fun createTempFile(
        directory: Path,
        prefix: String,
        suffix: String,
        vararg attrs: FileAttribute<*>,
    ): Path = if (windows == null) Files.createTempFile(directory, prefix, suffix, *attrs)
        else Files.createTempFile(directory, prefix, suffix).also { protect(it, directory = false) }

    /**
     * On Windows, the attributes are replaced by NOFOLLOW_LINKS. If protecting the file fails, the
     * channel is closed before rethrowing, so it is not left open.
     */
    fun open(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): FileChannel =
        if (windows == null) FileChannel.open(path, options, *attrs)
        else FileChannel.open(path, options + LinkOption.NOFOLLOW_LINKS).also {
            try {
                protect(path, directory = false)
            } catch (failure: Exception) {
                it.close()
                throw failure
            }
        }

    /**
     * Delegates to open, so it returns a FileChannel with the same protection.
     */
    fun newByteChannel(
        path: Path,
        options: Set<OpenOption>,
        vararg attrs: FileAttribute<*>,
    ): FileChannel = open(path, options, *attrs)
}
