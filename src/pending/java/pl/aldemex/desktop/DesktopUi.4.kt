package pl.aldemex.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NavigationLabel(id: String, label: String, compact: Boolean, count: Int = 0) {
    BadgedBox(
        badge = {
            if (count > 0) Badge(Modifier.testTag("missed-count")) { NavigationLabelCount(count) }
        },
    ) {
        if (compact) TooltipArea(tooltip = { NavigationLabelTooltip(label) }) { NavigationLabelItem(id, label) }
        else Text(label)
    }
}

@Composable
internal fun DialerScreen(model: DesktopModel, registerKeys: ((KeyEvent) -> Boolean) -> Unit, registerPointer: ((Offset) -> Unit) -> Unit) {
    // At fontScale 1.0 the compact threshold is 460 dp; at 1.5 it rises to 540 dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Use the compact entry when the available height cannot fit the keypad at the current font scale.
        val compact = maxHeight < (300 + 160 * model.settings.fontScale).dp
        DialNumberEntry(model, compact, Modifier.fillMaxSize(), registerKeys, registerPointer)
    }
}

@Composable fun DialAction(model: DesktopModel) {
    // Keyed on model so the same bound reference is reused across recompositions instead of a new
    // one each time.
    val dial = remember(model) { model::dial }

    // With no accounts the button stays enabled whatever canDial says, so it is only gated once
    // accounts exist.
    Button(onClick = dial, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("dial"), enabled = model.accounts.isEmpty() || model.canDial) { Text(model.text["ca_call_262"]) }
}
