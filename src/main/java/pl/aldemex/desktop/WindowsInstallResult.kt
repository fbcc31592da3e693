package pl.aldemex.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Any exception from install or decline becomes a failed Result instead of propagating.
 */
internal suspend fun CoroutineScope.runInstallation(
    userAccepted: Boolean,
    platform: InstallationPlatform,
): Result<Any?> =
    runCatching {
        if (userAccepted) {
            platform.install()
        } else {
            platform.decline()
        }
    }
