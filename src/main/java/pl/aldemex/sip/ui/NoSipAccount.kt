package pl.aldemex.sip.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * An empty column body that draws nothing, exposed to Java as a plain field.
 */
@JvmField
internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = @Composable { }
