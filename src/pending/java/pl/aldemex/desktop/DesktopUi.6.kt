package pl.aldemex.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.aldemex.sip.ui.PhoneIcon
import pl.aldemex.sip.ui.PhoneSymbol

// Row of call action buttons: answer when a call is incoming, and hang up or decline.
@Composable
private fun CallActions(model: DesktopModel) {
    val incoming = model.call.callState == 1
    val t = model.text
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Both buttons have weight 1f, so an incoming call splits the row evenly; otherwise the
        // hang-up button takes the full width.
        if (incoming) Button(model::answer, Modifier.weight(1f).heightIn(min = 54.dp).testTag("answer"), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF19743B), contentColor = Color.White)) { PhoneIcon(PhoneSymbol.PHONE, modifier = Modifier.size(24.dp)); Spacer(Modifier.width(8.dp)); Text(t["ca_answer"]) }
        // Hang-up runs the same action in both cases; only the label depends on the call state.
        Button(model::hangup, Modifier.weight(1f).heightIn(min = 54.dp).testTag("hangup"), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White)) { PhoneIcon(PhoneSymbol.HANGUP, modifier = Modifier.size(24.dp)); Spacer(Modifier.width(8.dp)); Text(t[if (incoming) "ca_decline" else "ca_end_call"]) }
    }
}

@Composable
private fun DragonFlyMark(size: Dp, tint: Color) {
    Canvas(Modifier.size(size)) {
        // this.size is the canvas size in pixels, not the Dp parameter it shadows.
        val width = this.size.width
        val height = this.size.height
        // The stroke scales with the canvas: 40 px wide gives 2.2 px lines, and the wing outlines
        // use that divided by 1.8.
        val stroke = width * 0.055f
        fun body(y: Float) = drawLine(tint, Offset(width*0.49f, height*y), Offset(width*0.56f, height*y), stroke, StrokeCap.Round)
        body(.17f); body(.32f); body(.47f)
        drawLine(tint, Offset(width*.25f, height*.16f), Offset(width*.49f, height*.33f), stroke, StrokeCap.Round)
        drawLine(tint, Offset(width*.74f, height*.16f), Offset(width*.56f, height*.33f), stroke, StrokeCap.Round)
        drawPath(Path().apply { moveTo(width*.52f, height*.27f); cubicTo(width*.36f,height*.34f,width*.24f,height*.50f,width*.24f,height*.68f); cubicTo(width*.24f,height*.86f,width*.49f,height*.94f,width*.52f,height*.52f); close() }, tint, style = Stroke(stroke / 1.8f, join = StrokeJoin.Round))
        drawPath(Path().apply { moveTo(width*.52f, height*.27f); cubicTo(width*.67f,height*.34f,width*.79f,height*.50f,width*.79f,height*.68f); cubicTo(width*.79f,height*.86f,width*.56f,height*.94f,width*.52f,height*.52f); close() }, tint, style = Stroke(stroke / 1.8f, join = StrokeJoin.Round))
    }
}

/**
 * Either check alone passes: a 40-digit hex key in any letter case, or a dotted host name whose
 * last label is 2–63 letters, with an optional port. With no colon, substringAfter yields "5061",
 * so a host without a port passes. The regex allows five-digit ports, so the range check is what
 * rejects 70000.
 */
private fun isValidConfig(motherKey: String, server: String) = motherKey.trim().matches(Regex("(?i)[0-9A-F]{40}")) || 
    server.trim().removePrefix("sip:").let { Regex("""[A-Za-z0-9][A-Za-z0-9.-]*\.[A-Za-z]{2,63}(?::[1-9][0-9]{0,4})?""").matches(it) && it.substringAfter(':', "5061").toIntOrNull() in 1..65535 }
