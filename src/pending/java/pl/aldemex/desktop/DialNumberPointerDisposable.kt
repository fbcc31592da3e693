package pl.aldemex.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, registers null so no pointer overlay stays registered.
 */
private class DialNumberPointerDisposable(
    private val registerPointer: (AdaptiveDialOverlay?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = registerPointer(null)
}
