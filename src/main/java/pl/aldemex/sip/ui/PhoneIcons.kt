/*
 * Builds one stroked 24dp vector per PhoneSymbol when the file's values are first initialized, and
 * hands it out either as a raw ImageVector or through a Compose Icon. Both paths read the same
 * map.
 */
package pl.aldemex.sip.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Covers every enum entry, so getValue never misses. Paths are stroke-only black with no fill,
 * drawn 1.8 wide in a 24-unit viewport; the black is replaced by the Icon tint.
 */
private val vectors = PhoneSymbol.entries.associateWith { symbol ->
    ImageVector.Builder(
        name = symbol.name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathParser().parsePathString(symbol.path).toNodes(),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

/** The symbol as a vector, for places that take an [ImageVector] rather than a [PhoneIcon]. */
fun PhoneSymbol.vector(): ImageVector = vectors.getValue(this)

/**
 * Tint follows the surrounding content color unless given. A null description marks the icon as
 * decorative for accessibility.
 */
@Composable
fun PhoneIcon(
    symbol: PhoneSymbol,
    description: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(
    imageVector = vectors.getValue(symbol),
    contentDescription = description,
    modifier = modifier,
    tint = tint,
)
