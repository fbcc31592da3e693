/*
 * Forwards launch-argument handling and activation requests, including a null token, straight to
 * DesktopActivation.
 */
package pl.aldemex.desktop

class LinuxDesktopLinks : LinkPlatform {

    override fun launchArguments(
        arguments: Array<String>
    ) = DesktopActivation.launchArguments(
        arguments
    )

    override fun activate(token: String?) {
        DesktopActivation.request(token)
    }
}
