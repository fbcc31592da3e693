package pl.aldemex.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import pl.aldemex.sip.product.ProductSkin

// Keypad grid: rows of keys with letters, each key a clickable surface whose shape
// depends on the desktop skin.
@Composable
private fun DialPad(
    enabled: Boolean,
    onKey: (Char) -> Unit,
    text: DesktopText,
    keepEditorFocus: Boolean = false,
    modifier: Modifier = Modifier,
    flexible: Boolean = false,
    onLongZero: (() -> Unit)? = null
) {
    // One entry per key in "123456789*0#" order, so the entry at row * 3 + column labels that key;
    // the "+" sits under 0.
    val letters = listOf("", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", "")
    // A flexible pad takes all its size from the caller; otherwise it is full width and fixed at
    // 296dp high.
    val baseModifier = if (flexible) modifier else modifier.fillMaxWidth().height(296.dp)
    BoxWithConstraints(baseModifier) {
        // 12dp is the three 4dp gaps between four rows; at 296dp each row gets (296 - 12) / 4 =
        // 71dp.
        val rowH = (maxHeight - 12.dp) / 4
        // The threshold grows with font scale: at 1.5 it needs 72dp rows, so a 296dp pad no longer
        // qualifies.
        val vertical = rowH >= 48.dp * LocalDensity.current.fontScale
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            "123456789*0#".chunked(3).forEachIndexed { row, keys ->
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    keys.forEachIndexed { column, key ->
                        val keyModifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("key-$key")
                        val keyShape = when (LocalDesktopSkin.current) {
                            ProductSkin.PAPIER -> RoundedCornerShape(10.dp)
                            // Circles are used only in the vertical layout; otherwise NOC falls
                            // back to the default rounded shape.
                            ProductSkin.NOC -> if (vertical) CircleShape else RoundedCornerShape(16.dp)
                            else -> RoundedCornerShape(16.dp)
                        }
                        val keyContent: @Composable () -> Unit = {
                            DialPadKeyContent(
                                vertical = vertical,
                                key = key,
                                letters = letters,
                                row = row,
                                column = column
                            )
                        }
                        // When keepEditorFocus is set, keys can never take focus. Only 0 gets a
                        // long press, and its label appears only when a handler exists.
                        Surface(
                            keyModifier
                                .focusProperties { canFocus = !keepEditorFocus }
                                .combinedClickable(
                                    enabled = enabled,
                                    role = Role.Button,
                                    onClick = { onKey(key) },
                                    onLongClick = if (key == '0') onLongZero else null,
                                    onLongClickLabel = if (key == '0' && onLongZero != null) text.get("ca_insert_plus") else null
                                ),
                            keyShape,
                            Color.Transparent,
                            MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 1f else .38f),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) { keyContent() }
                    }
                }
            }
        }
    }
}
