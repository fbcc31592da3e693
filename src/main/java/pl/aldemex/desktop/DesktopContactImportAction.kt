package pl.aldemex.desktop

/** What an import does with one incoming contact. */
enum class DesktopContactImportAction {
    ADD,
    MERGE,
    SKIP,
}
