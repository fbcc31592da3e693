package pl.aldemex.desktop

/** The main window's position and size, and whether it was maximized. */
data class DesktopWindowBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val maximized: Boolean = false,
)
