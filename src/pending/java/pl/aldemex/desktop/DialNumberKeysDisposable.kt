package pl.aldemex.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, registers null so no key overlay stays registered.
 */
private class DialNumberKeysDisposable(
    private val registerKeys: (AdaptiveDialOverlay?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = registerKeys(null)
}
