package pl.aldemex.desktop

/**
 * Starting the application at the operating system's login.
 */
interface AutostartPlatform {
    /**
     * False when this operating system offers no login start, so the other two calls have nothing
     * to act on.
     */
    fun available(): Boolean

    /**
     * Whether start at login is on right now.
     */
    fun enabled(): Boolean

    /**
     * Turns start at login on or off.
     */
    fun setEnabled(enabled: Boolean)
}
