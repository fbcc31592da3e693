/*
 * Groups the operating-system-dependent services behind one interface. Some are plain properties,
 * and others are built by factory functions that take callbacks the implementation calls later.
 */
package pl.aldemex.desktop

/** System-specific boundary of the desktop application. */
internal interface DesktopPlatform {
    /** Domyślnie no-op. */
    fun initialize() {}

    val instance: InstancePlatform
    fun secrets(): SecretStore
    fun notifications(action: (Pair<String, Long>, String, String?) -> Unit): IncomingNotifications
    fun tray(action: (String) -> Unit, availability: (Boolean) -> Unit): TrayPlatform
    val startup: AutostartPlatform
    val installation: InstallationPlatform
    fun lifecycle(): LifecycleEvents
    fun discovery(changed: (DesktopDiscoveryState) -> Unit): DiscoveryPlatform
    /**
     * Defaults to false, so only an implementation that overrides it reports true.
     */
    val windows: Boolean get() = false
    /**
     * Default text for when discovery is unavailable; a platform can override the getter.
     */
    val discoveryUnavailableMessage: String
        get() = "desktop_lan_unavailable"
    fun network(): DesktopNetwork
    val paths: PlatformPaths
    val files: FileDialogPlatform
    val audio: AudioPlatform
    val links: LinkPlatform
}
