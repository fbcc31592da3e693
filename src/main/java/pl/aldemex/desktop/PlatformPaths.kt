/*
 * Groups the platform-specific directory paths for configuration, data, caches and files.
 */
package pl.aldemex.desktop

import java.nio.file.Path

interface PlatformPaths {
    val config: Path
    val data: Path
    val state: Path
    val cache: Path
    val runtime: Path
    val recordings: Path
    val downloads: Path
}
