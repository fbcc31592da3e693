/*
 * Loads the version once from the bundled desktop-version.txt; a missing resource or a value not
 * in x.y.z form fails initialization.
 */
package pl.aldemex.desktop

object DesktopRelease {
    val version: String = DesktopRelease::class.java
        .getResourceAsStream("/desktop-version.txt")
        ?.bufferedReader(Charsets.UTF_8)
        ?.use { it.readText().trim() }
        ?.also { require(Regex("""\d+\.\d+\.\d+""").matches(it)) }
        ?: error("Required value was null.")
}
