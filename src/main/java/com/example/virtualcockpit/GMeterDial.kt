package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * A G-Force meter as a two-dimensional dial.
 * Displays the current G-load with a needle indicator and tick marks.
 *
 * Range: -1G to +3G
 * The needle is rotated to the angle of the current G, clamped to the displayed range.
 */
@Composable
fun GMeterDial(currentG: Float, instrumentSize: Int) {
    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val radius = size.minDimension / 2f * 0.85f

        // Dial face background
        drawCircle(
            color = Color.Black,
            radius = radius,
            center = center
        )

        // Outer white ring border
        drawCircle(
            color = Color.White,
            radius = radius,
            center = center,
            style = Stroke(width = 4f)
        )

        // Draw tick marks from -1G to 3G
        // 0.5 G increments (drawn as lines)
        val gValues = listOf(-1.0f, -0.5f, 0.0f, 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f)

        for (gv in gValues) {
            val angleDeg = gToAngle(gv)
            val angleRad = Math.toRadians(angleDeg)

            // toInt truncates toward zero, so -0.5 gives 0 and stays minor; only whole G values
            // are major.
            val isMajor = (gv == gv.toInt().toFloat())
            val innerFactor = if (isMajor) 0.82f else 0.88f
            val outerFactor = 0.98f
            val strokeW = if (isMajor) 3f else 2f

            val inner = Offset(
                center.x + (radius * innerFactor * cos(angleRad)).toFloat(),
                center.y + (radius * innerFactor * sin(angleRad)).toFloat()
            )
            val outer = Offset(
                center.x + (radius * outerFactor * cos(angleRad)).toFloat(),
                center.y + (radius * outerFactor * sin(angleRad)).toFloat()
            )
            drawLine(
                color = Color.White,
                start = inner,
                end = outer,
                strokeWidth = strokeW
            )
        }

        // Labels: -1, -.5, 0, .5, 1, 1.5, 2, 2.5, 3
        val labels = listOf(
            -1.0f to "-1", -0.5f to "-.5", 0.0f to "0",
            0.5f to ".5", 1.0f to "1", 1.5f to "1.5",
            2.0f to "2", 2.5f to "2.5", 3.0f to "3"
        )
        for ((gv, label) in labels) {
            val angleDeg = gToAngle(gv)
            val angleRad = Math.toRadians(angleDeg)
            // Three-character labels ("-.5", "1.5", "2.5") sit further in than the shorter ones.
            val labelR = radius * (if (label.length > 2) 0.62f else 0.68f)
            val labelX = center.x + (labelR * cos(angleRad)).toFloat()
            val labelY = center.y + (labelR * sin(angleRad)).toFloat()

            drawContext.canvas.nativeCanvas.apply {
                val paint = android.graphics.Paint().apply {
                    this.color = 0xFFFFFFFF.toInt()
                    this.textSize = radius * 0.26f
                    this.textAlign = android.graphics.Paint.Align.CENTER
                }
                // drawText places text by its baseline, so y is shifted down by 0.09 of the
                // radius.
                drawText(label, labelX, labelY + radius * 0.09f, paint)
            }
        }

        // "G" label right of center
        drawContext.canvas.nativeCanvas.apply {
            val paint = android.graphics.Paint().apply {
                this.color = 0xFFFFFFFF.toInt()
                this.textSize = radius * 0.30f
                this.textAlign = android.graphics.Paint.Align.CENTER
                this.isFakeBoldText = true
            }
            drawText("G", center.x + radius * 0.25f, center.y + radius * 0.10f, paint)
        }

        // The G-force needle
        // Clamp G to the displayed range
        val clampedG = currentG.coerceIn(-1.0f, 3.0f)
        // Without the clamp, readings past 3G would wrap past 360° and land beside -1G; for
        // example, 3.2G maps to 369.2°, which is the same direction as 9.2°.
        val needleAngle = gToAngle(clampedG)

        // The needle is drawn along +x and rotated clockwise by the same degree convention that
        // cos/sin use for the ticks, so it lines up with the tick of the same G.
        rotate(needleAngle.toFloat(), center) {
            drawLine(
                color = Color.White,
                start = center,
                end = Offset(center.x + radius * 0.7f, center.y),
                strokeWidth = 4f,
                cap = androidx.compose.ui.graphics.StrokeCap.Round
            )
        }

        // Center dot
        drawCircle(
            color = Color.White,
            radius = 10f,
            center = center
        )
    }
}

/**
 * Maps a G-force value to an angle on the dial, 86° per G with 1G at 180° (left).
 *
 * -1G → 8°
 *  0G → 94°
 *  1G → 180°
 *  3G → 352°
 */
private fun gToAngle(g: Float): Double {
    // Angles are in degrees, clockwise from the +x axis because canvas y grows downward. For
    // example, 2G gives (2 - 1) * 86 + 180 = 266°, nearly straight up, and 0G gives 94°, nearly
    // straight down. The range sweeps 344°, leaving a 16° gap on the right between 3G and -1G.
    return (g - 1.0) * 86.0 + 180.0
}
