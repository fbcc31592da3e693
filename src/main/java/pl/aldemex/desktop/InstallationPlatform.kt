/*
 * Checks availability and installed state, records whether to ask or decline, refreshes, and
 * installs, returning a path.
 */
package pl.aldemex.desktop

import java.nio.file.Path

internal interface InstallationPlatform {
    fun available(): Boolean

    fun installed(): Boolean

    fun shouldAsk(): Boolean

    fun decline()

    fun refreshIfInstalled(): Boolean

    fun install(): Path
}
