/*
 * Chooses the platform implementation from the operating system name, once, on first use.
 */
package pl.aldemex.desktop

internal object DesktopPlatforms {
    val current: DesktopPlatform by lazy { select(System.getProperty("os.name", "")) }

    /**
     * The prefix match ignores case; any other name, including an empty one, throws
     * IllegalStateException.
     */
    fun select(os: String): DesktopPlatform = when {
        os.startsWith("Windows", ignoreCase = true) -> WindowsDesktopPlatform()
        os.startsWith("Linux", ignoreCase = true) -> LinuxDesktopPlatform()
        else -> error("Unsupported desktop platform")
    }
}
