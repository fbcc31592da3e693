/*
 * Wraps a WindowsApi to resolve known folders, protect paths, toggle an autostart entry under the
 * Run registry key and register URL scheme handlers. Every launcher path that goes into a registry
 * command value passes through quoteLauncher first, so a rejected path throws before anything is
 * written. installIntegration writes ProgID keys for each scheme, then the Capabilities values and
 * the RegisteredApplications entry, and finally asks the api to install a shortcut.
 */
package pl.aldemex.desktop

import java.nio.file.Path

internal class WindowsSystem(internal val api: WindowsApi) {
    companion object {
        private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        private const val CAPABILITIES = "Software\\bitCaller\\Capabilities"
        const val ROAMING = 0
        const val LOCAL = 1
        const val DOCUMENTS = 2
        const val PROGRAMS = 3
        const val DOWNLOADS = 4
        // Only absolute drive or UNC paths to an .exe without quotes or control characters may go into a command line.
        internal fun quoteLauncher(value: String): String {
            // The length must be 4 to 32,760 characters; "C:\app\x.exe" matches the drive branch
            // and "\\server\share\x.exe" the UNC branch, which needs both server and share
            // segments. Any failure throws IllegalArgumentException.
            require(value.length in 4..<32_761 && value.matches(Regex("(?i)([a-z]:[\\\\/].*|\\\\\\\\[^\\\\]+\\\\[^\\\\]+.*)")) && value.none { it == '"' || it.code < 32 } && value.endsWith(".exe", true)) { "Invalid Windows launcher" }
            return "\"$value\""
        }
    }
    fun initialize(): Boolean = api.initialize().also { windowsToastDiagnostic("initialize accepted=$it") }
    /**
     * A relative path from the api throws IllegalStateException.
     */
    fun knownFolder(kind: Int): Path = Path.of(api.knownFolder(kind)).also { check(it.isAbsolute) }
    fun protectPath(path: Path, directory: Boolean) = api.protectPath(path.toAbsolutePath().toString(), directory)
    /**
     * Autostart counts as enabled whenever the value exists, whatever its content.
     */
    fun autostartEnabled() = api.registryRead(RUN, "bitCaller") != null
    fun setAutostart(enabled: Boolean, launcher: Path) = if (enabled) api.registryWrite(RUN, "bitCaller", "${quoteLauncher(launcher.toString())} --background") else api.registryDelete(RUN, "bitCaller")
    fun installIntegration(launcher: Path) {
        val owned = quoteLauncher(launcher.toString())
        // The custom scheme uses its own name as ProgID, while tel and sip get prefixed ProgIDs.
        listOf("bitcaller" to "bitcaller", "tel" to "bitCaller.tel", "sip" to "bitCaller.sip").forEach { (scheme, progId) ->
            val key = "Software\\Classes\\$progId"
            api.registryWrite(key, "", "URL:bitCaller $scheme")
            api.registryWrite(key, "URL Protocol", "")
            api.registryWrite("$key\\DefaultIcon", "", "$owned,0")
            // Windows substitutes the invoked URL for "%1".
            api.registryWrite("$key\\shell\\open\\command", "", "$owned \"%1\"")
            api.registryWrite("$CAPABILITIES\\URLAssociations", scheme, progId)
            // tel and sip are shared schemes, so URL Protocol is added only when missing, and a
            // marker records that this code created it.
            if (scheme != "bitcaller") {
                val protocol = "Software\\Classes\\$scheme"
                if (api.registryRead(protocol, "URL Protocol") == null) {
                    api.registryWrite(protocol, "URL Protocol", "")
                    api.registryWrite(CAPABILITIES, "CreatedProtocolMarker.$scheme", "1")
                }
            }
        }
        api.registryWrite(CAPABILITIES, "ApplicationName", "bitCaller")
        api.registryWrite(CAPABILITIES, "ApplicationDescription", "Połączenia telefoniczne tel: i SIP. Wybierz bitCaller w Domyślnych aplikacjach Windows.")
        api.registryWrite("Software\\RegisteredApplications", "bitCaller", CAPABILITIES)
        api.installShortcut(launcher.toString())
    }
}

/**
 * Prints to stderr only when the variable is exactly "1".
 */
internal fun windowsToastDiagnostic(message: String) {
    if (System.getenv("BITCALLER_TOAST_DIAGNOSTICS") == "1") System.err.println("bitCaller toast: $message")
}
