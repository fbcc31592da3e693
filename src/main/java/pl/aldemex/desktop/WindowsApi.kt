/*
 * Windows operations behind one interface: network, session, credentials, registry, known folders,
 * shortcuts, toasts, path protection and window activation.
 */
package pl.aldemex.desktop

public interface WindowsApi {
    fun initialize(): Boolean
    fun network(): Array<String>
    fun sessionId(): Int
    fun credentialWrite(target: String, value: ByteArray)
    fun credentialRead(target: String): ByteArray?
    fun credentialDelete(target: String)
    fun knownFolder(kind: Int): String
    fun registryRead(key: String, name: String): String?
    fun registryWrite(key: String, name: String, value: String)
    fun registryDelete(key: String, name: String)
    fun installShortcut(launcher: String)
    /**
     * The returned handle is what dismissToast later takes.
     */
    fun showToast(xml: String): Long
    fun dismissToast(handle: Long)
    fun protectPath(path: String, directory: Boolean)
    /**
     * Without an override, these return false, and the microphone settings call throws
     * IllegalStateException.
     */
    fun allowForeground(processId: Long): Boolean = false
    fun activateWindow(): Boolean = false
    fun openMicrophonePrivacySettings() { error("Windows microphone settings unavailable") }
}
