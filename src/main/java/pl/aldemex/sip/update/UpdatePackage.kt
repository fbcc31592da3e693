package pl.aldemex.sip.update

/** The kind of installation being updated; the release description names a file for each. */
enum class UpdatePackage(val key: String) {
    /**
     * The key names both the release property holding the package file and the downloaded file's
     * extension.
     */
    MSI("msi"),
    APPIMAGE("appimage"),
    DEB("deb"),
}
