package pl.aldemex.sip.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.aldemex.sip.update.UpdateState

// Coroutine body run when the update observation reports a new state.
internal fun MutableState<UpdateState>.applyObservedUpdate(next: UpdateState): suspend CoroutineScope.() -> Unit = {
    this@applyObservedUpdate.value = next
}
