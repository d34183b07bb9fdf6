/*
 * Draws an analogue clock face on a Compose Canvas from one timestamp. The face shows a time-zone
 * abbreviation box above the centre and an AM/PM box below it, whose text colour reflects the sync
 * flag. The Calendar supplies the hand positions. Three native Paint objects are remembered across
 * recompositions, and their size and colour are reassigned inside the draw block because they
 * depend on the measured radius. Each hand end point comes from handTip, using the same angle
 * convention as the tick marks.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

/** Analogue clock dial with a time-zone tag above the centre and an AM/PM tag below it. */
@Composable
fun ClockDial(timeMillis: Long, isNetworkSynced: Boolean, instrumentSize: Int) {
    val cal = Calendar.getInstance().apply { timeInMillis = timeMillis }
    // The label takes the current default time zone and is re-formatted when the time changes.
    val currentDefaultTz = TimeZone.getDefault()
    val timeZoneStr = remember(timeMillis) {
        SimpleDateFormat("zzz", Locale.US).apply {
            timeZone = currentDefaultTz
        }.format(Date(timeMillis))
    }
    // Calendar.HOUR runs 0..11, so twelve o'clock reads as 0 and its hand angle is -90°, pointing
    // straight up.
    val cHour   = cal.get(Calendar.HOUR).toDouble()
    val cMin    = cal.get(Calendar.MINUTE).toDouble()
    val cSec    = cal.get(Calendar.SECOND).toDouble()
    val isAM    = cal.get(Calendar.AM_PM) == Calendar.AM

    // Text sizes are left unset here because they scale with r, which is known only while drawing.
    val textPaint  = remember { android.graphics.Paint().apply { color = Color.White.toArgb(); textSize = 44f; textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true } }
    val smallTextPaint = remember { android.graphics.Paint().apply { textSize = 24f; textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true } }
    val tzPaint = remember { android.graphics.Paint().apply { color = android.graphics.Color.GRAY; textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true } }

    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The radius is 85% of half the shorter side; a 200×200 px canvas gives r = 85.
        val r = (minOf(size.width, size.height) / 2f) * 0.85f

        drawCircle(color = Color.Black, radius = r, center = Offset(cx, cy))
        drawCircle(color = Color.White, radius = r, center = Offset(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 4f))

        for (h in 1..12) {
            // Subtracting 90° moves zero to twelve o'clock, and screen y grows downward, so angles
            // run clockwise. For example, h = 3 gives 0°, which points right.
            val angleDeg = (h * 30.0) - 90.0
            val angleRad = Math.toRadians(angleDeg)
            val sx = cx + (r * 0.85f * cos(angleRad)).toFloat()
            val sy = cy + (r * 0.85f * sin(angleRad)).toFloat()
            val ex = cx + (r * 0.98f * cos(angleRad)).toFloat()
            val ey = cy + (r * 0.98f * sin(angleRad)).toFloat()
            drawLine(color = Color.White, start = Offset(sx, sy), end = Offset(ex, ey), strokeWidth = 3f)

            textPaint.textSize = r * 0.25f
            val textR = r * 0.68f
            val x = cx + (textR * cos(angleRad)).toFloat()
            val y = cy + (textR * sin(angleRad)).toFloat()
            // drawText places the baseline at y, so it is pushed down by 0.09r (about 7.65 px when
            // r = 85) to roughly centre the numeral on its ring position.
            drawContext.canvas.nativeCanvas.drawText(h.toString(), x, y + r * 0.09f, textPaint)
        }

        for (m in 0 until 60) {
            // Multiples of five are skipped because the longer hour ticks, which start at 0.85r,
            // already mark those positions.
            if (m % 5 != 0) {
                val angleDeg = (m * 6.0) - 90.0
                val angleRad = Math.toRadians(angleDeg)
                val sx = cx + (r * 0.92f * cos(angleRad)).toFloat()
                val sy = cy + (r * 0.92f * sin(angleRad)).toFloat()
                val ex = cx + (r * 0.98f * cos(angleRad)).toFloat()
                val ey = cy + (r * 0.98f * sin(angleRad)).toFloat()
                drawLine(color = Color.White, start = Offset(sx, sy), end = Offset(ex, ey), strokeWidth = 1.5f)
            }
        }

        val amPmY = cy + r * 0.22f
        // The box is 0.44r wide and 0.22r tall, centred on (cx, amPmY). It is filled black first
        // so the white outline and text sit on an opaque patch.
        drawRect(color = Color.Black, topLeft = Offset(cx - r * 0.22f, amPmY - r * 0.11f), size = androidx.compose.ui.geometry.Size(r * 0.44f, r * 0.22f))
        drawRect(color = Color.White, topLeft = Offset(cx - r * 0.22f, amPmY - r * 0.11f), size = androidx.compose.ui.geometry.Size(r * 0.44f, r * 0.22f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f))
        val amPmStr = if (isAM) "AM" else "PM"
        // AM/PM text colour indicates sync state: green when network-synced, red otherwise
        smallTextPaint.color = if (isNetworkSynced) android.graphics.Color.GREEN else android.graphics.Color.RED
        smallTextPaint.textSize = r * 0.13f
        // The box centre and the paint are passed so the baseline can be derived from that paint's
        // current text size.
        drawContext.canvas.nativeCanvas.drawText(amPmStr, cx, centeredTextBaseline(amPmY, smallTextPaint), smallTextPaint)

        val tzY = cy - r * 0.26f
        drawRect(color = Color.Black, topLeft = Offset(cx - r * 0.22f, tzY - r * 0.11f), size = androidx.compose.ui.geometry.Size(r * 0.44f, r * 0.22f))
        drawRect(color = Color.White, topLeft = Offset(cx - r * 0.22f, tzY - r * 0.11f), size = androidx.compose.ui.geometry.Size(r * 0.44f, r * 0.22f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f))
        tzPaint.textSize = r * 0.13f
        // TZ label is drawn in white
        tzPaint.color = android.graphics.Color.WHITE
        drawContext.canvas.nativeCanvas.drawText(timeZoneStr, cx, centeredTextBaseline(tzY, tzPaint), tzPaint)

        // The hour hand also moves 0.5° per minute; at 3:30 the angle is 90 − 90 + 15 = 15°,
        // halfway toward the 4.
        val hAngle = (cHour * 30.0) - 90.0 + (cMin * 0.5)
        drawLine(color = Color.White, start = Offset(cx, cy), end = handTip(hAngle, r * 0.45f, cx, cy), strokeWidth = 6f, cap = StrokeCap.Round)
        // Seconds add 0.1° each, so 15:30 gives 90 − 90 + 3 = 3°. The second hand uses whole
        // seconds only and jumps 6° per tick.
        val mAngle = (cMin * 6.0) - 90.0 + (cSec * 0.1)
        drawLine(color = Color.White, start = Offset(cx, cy), end = handTip(mAngle, r * 0.65f, cx, cy), strokeWidth = 4f, cap = StrokeCap.Round)
        val sAngle = (cSec * 6.0) - 90.0
        val shaftEnd  = handTip(sAngle, r * 0.55f, cx, cy)
        val redTipEnd = handTip(sAngle, r * 0.70f, cx, cy)
        // The butt cap keeps the white shaft from bulging into the red tip that starts at the same
        // point, 0.55r.
        drawLine(color = Color.White, start = Offset(cx, cy), end = shaftEnd, strokeWidth = 2f, cap = StrokeCap.Butt)
        drawLine(color = Color.Red, start = shaftEnd, end = redTipEnd, strokeWidth = 2f, cap = StrokeCap.Round)
        // The hub is drawn last so it covers the overlapping roots of all three hands.
        drawCircle(color = Color.White, radius = 8f, center = Offset(cx, cy))
    }
}

/** The tip coordinates of a hand. */
private fun handTip(
    angleDeg: Double, length: Float,
    cx: Float, cy: Float
): Offset {
    // The same cosine and sine mapping as the ticks is used, so a hand at angle a lines up with a
    // tick at that angle.
    val rad = Math.toRadians(angleDeg)
    return Offset(cx + (length * cos(rad)).toFloat(), cy + (length * sin(rad)).toFloat())
}
