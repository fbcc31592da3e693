/*
 * Resolves per-user directories under the XDG base-directory scheme, each ending in a bitcaller
 * subfolder. Config, data, state and cache use their variable or a home-relative fallback, while
 * runtime falls back to the config path instead. Every getter recomputes from the environment on
 * each read, so nothing is cached. Recordings and downloads come from other desktop helpers.
 */
package pl.aldemex.desktop

import java.nio.file.Path

class LinuxDesktopPaths : PlatformPaths {

    // Uses the XDG variable when it holds an absolute path, otherwise ~/<fallback>.
    private fun xdg(
        variable: String,
        fallback: String
    ): Path =
        System.getenv(variable)
            ?.takeIf {
                // Blank values count as unset, and a relative value such as config is rejected by
                // the absolute check, so both give $HOME/.config/bitcaller.
                it.isNotBlank()
            }
            ?.let(Path::of)
            ?.takeIf(Path::isAbsolute)
            ?.resolve("bitcaller")
            ?: Path.of(
                System.getProperty(
                    "user.home"
                ),
                fallback
            ).resolve("bitcaller")

    override val config: Path
        get() = xdg(
            "XDG_CONFIG_HOME",
            ".config"
        )

    override val data: Path
        get() = xdg(
            "XDG_DATA_HOME",
            ".local/share"
        )

    override val state: Path
        get() = xdg(
            "XDG_STATE_HOME",
            ".local/state"
        )

    override val cache: Path
        get() = xdg(
            "XDG_CACHE_HOME",
            ".cache"
        )

    // Without an absolute XDG_RUNTIME_DIR, runtime files go to the config directory.
    override val runtime: Path
        get() = System.getenv(
            "XDG_RUNTIME_DIR"
        )
            ?.let(Path::of)
            ?.takeIf(Path::isAbsolute)
            ?.resolve("bitcaller")
            ?: config

    override val recordings: Path
        get() = DesktopRecordings.defaultRoot()

    override val downloads: Path
        get() = DesktopFileDialogs.downloads()
}
