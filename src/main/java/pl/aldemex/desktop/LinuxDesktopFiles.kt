/*
 * Adapts the given DesktopFileDialogs to FileDialogPlatform, passing every choose argument through
 * unchanged and returning its result.
 */
package pl.aldemex.desktop

internal class LinuxDesktopFiles(
    private val dialogs: DesktopFileDialogs
) : FileDialogPlatform {

    override suspend fun choose(
        mode: DesktopFileDialogs.Mode,
        text: DesktopText,
        title: String,
        name: String
    ) = dialogs.choose(
        mode,
        text,
        title,
        name
    )
}
