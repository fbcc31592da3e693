package pl.aldemex.desktop

/**
 * Desktop persistence failure with a fixed message; no underlying cause is attached.
 */
class DesktopStorageException(
    val secretRollbackFailed: Boolean = false
) : IllegalStateException(
    if (secretRollbackFailed) "Desktop settings could not be saved; Secret Service recovery also failed"
    else "Desktop settings could not be read or saved"
)
