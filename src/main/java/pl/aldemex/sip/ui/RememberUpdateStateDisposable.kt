package pl.aldemex.sip.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Stops the update observation when the effect leaves the composition.
internal fun DisposableEffectScope.closeOnDispose(observation: AutoCloseable): DisposableEffectResult =
    onDispose {
        // Runs only on leaving the composition or when the effect's keys change.
        observation.close()
    }
