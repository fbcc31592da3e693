/*
 * Assembles the Linux DesktopPlatform from per-area adapters. Audio, links, instance, paths and
 * files are created once per platform object, while the startup and installation getters build a
 * new object on each read. The function members build a fresh tray, network snapshot, discovery,
 * notifications, secret store or lifecycle on every call.
 */
package pl.aldemex.desktop

import java.util.UUID

internal class LinuxDesktopPlatform :
    DesktopPlatform {

    override val audio: AudioPlatform =
        LinuxDesktopAudio()

    override fun tray(
        action: (String) -> Unit,
        availability: (Boolean) -> Unit
    ): TrayPlatform = DesktopTray(action, availability)

    override fun network(): DesktopNetwork =
        DesktopNetwork.read()

    override val startup: AutostartPlatform
        get() = DesktopAutostart()

    override val installation: InstallationPlatform
        get() = DesktopInstallation()

    override val links: LinkPlatform =
        LinuxDesktopLinks()

    /**
     * Each discovery gets a new random UUID, so separate calls never share an identifier.
     */
    override fun discovery(
        changed:
            (DesktopDiscoveryState) -> Unit
    ): DiscoveryPlatform = DesktopDiscovery(
        UUID.randomUUID(),
        changed
    )

    override fun notifications(
        action:
            (
                Pair<String, Long>,
                String,
                String?
            ) -> Unit
    ): IncomingNotifications = DesktopNotification(action)

    override fun secrets(): SecretStore =
        LibsecretStore()

    override val instance: InstancePlatform =
        InstancePlatform(
            DesktopInstance::acquire
        )

    override val paths: PlatformPaths =
        LinuxDesktopPaths()

    override val files: FileDialogPlatform =
        LinuxDesktopFiles(
            DesktopFileDialogs
        )

    override fun lifecycle(): LifecycleEvents =
        LinuxDesktopLifecycle()
}
