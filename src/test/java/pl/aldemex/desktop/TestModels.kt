package pl.aldemex.desktop

import java.nio.file.Path
import javax.swing.SwingUtilities

/** Account passwords in memory, in place of the desktop's secret service. */
internal class MemorySecrets : SecretStore {
    private val values = mutableMapOf<String, CharArray>()
    /**
     * Stores a copy, so a caller wiping its array afterwards does not erase the saved password.
     */
    @Synchronized override fun save(accountId: String, password: CharArray) { values[accountId] = password.copyOf() }
    /**
     * Hands out a copy, so clearing the returned array leaves the stored value intact.
     */
    @Synchronized override fun load(accountId: String): CharArray? = values[accountId]?.copyOf()
    @Synchronized override fun delete(accountId: String) { values.remove(accountId) }
}

/**
 * DesktopModel as the application builds it, over the native stand-in
 * (target/native/libtelefon_jni.so); only its storage under [root], the secret store and, when
 * given, the support mail's opening are the test's.
 */
internal fun testModel(root: Path, support: DesktopSupport = DesktopSupport()) = DesktopModel(
    store = DesktopStore(root, MemorySecrets()),
    updatesEnabled = false,
    wavMode = true,
    enableDiscovery = false,
    recordingStore = DesktopRecordings(root.resolve("recordings")),
    support = support,
    contactsStore = DesktopContactsStore(root.resolve("contacts")),
)

/** Runs [action] on the Swing thread, where the model's state lives. */
internal fun <T> onSwing(action: () -> T): T {
    // Set inside invokeAndWait, which returns only after the action ran, so it is never null on
    // the next lines.
    var result: Result<T>? = null
    // runCatching keeps the action's own exception, rethrown on the test thread.
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
}
