/*
 * Binds WindowsApi to native functions in a platform library loaded from the given path. Each
 * member is an external JNI method, so the library must export matching symbols for this class,
 * and an unresolved one fails only when it is called. Loading happens in the constructor, before
 * any method can run.
 */
package pl.aldemex.desktop

import java.nio.file.Files
import java.nio.file.Path

internal class WindowsNativeApi(library: Path) : WindowsApi {
    init {
        // Only an absolute path to an existing regular file is accepted; anything else throws
        // IllegalArgumentException with this message.
        require(library.isAbsolute && Files.isRegularFile(library)) { "Windows platform library unavailable" }
        // toRealPath resolves symbolic links and gives the absolute name that System.load
        // requires.
        System.load(library.toRealPath().toString())
    }

    external override fun initialize(): Boolean
    external override fun network(): Array<String>
    external override fun sessionId(): Int
    external override fun credentialWrite(target: String, value: ByteArray)
    external override fun credentialRead(target: String): ByteArray?
    external override fun credentialDelete(target: String)
    external override fun knownFolder(kind: Int): String
    external override fun registryRead(key: String, name: String): String?
    external override fun registryWrite(key: String, name: String, value: String)
    external override fun registryDelete(key: String, name: String)
    external override fun installShortcut(launcher: String)
    external override fun showToast(xml: String): Long
    external override fun dismissToast(handle: Long)
    external override fun protectPath(path: String, directory: Boolean)
    external override fun allowForeground(processId: Long): Boolean
    external override fun activateWindow(): Boolean
    external override fun openMicrophonePrivacySettings()
}
