/*
 * Suspending file choice driven by mode, text, title and name, yielding a nullable path.
 */
package pl.aldemex.desktop

import java.nio.file.Path

internal interface FileDialogPlatform {
    suspend fun choose(mode: DesktopFileDialogs.Mode, text: DesktopText, title: String, name: String): Path?
}
