package pl.aldemex.desktop

import java.nio.file.Path

/**
 * True when the launcher lies where the MSI installs it (Program Files or the per-user Programs
 * folder); such an install owns its own integration and updates.
 */
internal fun windowsMsiInstallation(
    launcher: Path,
    environment: (String) -> String? = System::getenv,
): Boolean {
    val target = launcher.toAbsolutePath().normalize()
    val roots = listOfNotNull(
        environment("ProgramFiles"),
        environment("ProgramW6432"),
        environment("ProgramFiles(x86)"),
        environment("LOCALAPPDATA")?.let { "$it\\Programs" },
    )
    return roots.map { Path.of(it).toAbsolutePath().normalize() }.any { target != it && target.startsWith(it) }
}

internal fun Path.windowsMsiInstallation(): Boolean = windowsMsiInstallation(this)

/** The Windows save dialog, opened in [directory] with [name] proposed; null when cancelled. */
internal fun windowsSaveFile(title: String, name: String, directory: Path): Path? {
    val chooser = javax.swing.JFileChooser(directory.toFile()).apply {
        dialogTitle = title
        if (name.isNotBlank()) selectedFile = directory.resolve(name).toFile()
    }
    val owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    return if (chooser.showSaveDialog(owner) == javax.swing.JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
}
