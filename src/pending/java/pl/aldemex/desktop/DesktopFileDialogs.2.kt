package pl.aldemex.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import java.nio.file.Path

/**
 * The default chooser comes from the current desktop platform; tests or previews can provide a
 * different suspend function.
 */
internal val LocalDesktopFileChooser =
    staticCompositionLocalOf<suspend (DesktopFileDialogs.Mode, DesktopText, String, String) -> Path?> {
        DesktopPlatforms.current.files::choose
    }
