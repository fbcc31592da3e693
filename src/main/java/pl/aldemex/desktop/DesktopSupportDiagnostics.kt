/*
 * Collects registration, call, audio, account, settings and event state in one snapshot; nowMillis
 * defaults to creation time, and toString prints no field values.
 */
package pl.aldemex.desktop

data class DesktopSupportDiagnostics(
    val registered: Boolean = false,
    val inCall: Boolean = false,
    val audioDevicesRead: Boolean? = null,
    val accountCount: Int = 0,
    val settings: DesktopSettings = DesktopSettings(),
    val registrations: Map<String, DesktopAccountStatus> = emptyMap(),
    val events: String = "",
    val autostart: Boolean = false,
    val nowMillis: Long = System.currentTimeMillis()
) {
    override fun toString(): String = "DesktopSupportDiagnostics(categories)"
}
