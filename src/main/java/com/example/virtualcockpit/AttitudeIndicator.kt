/*
 * Draws an artificial horizon on a square Compose Canvas that is instrumentSize dp across. The
 * sky, ground, horizon line and pitch ladder are rotated by the negated bankAngle, shifted by
 * pitchAngle and clipped to a circle. After the clip is restored, a fixed yellow aircraft symbol
 * and a fixed bank scale are drawn. A bank pointer rotated like the horizon and a bezel ring go on
 * top. The save/clipPath and restore calls must stay paired around the moving layer, or the later
 * marks would be clipped as well.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Attitude indicator (artificial horizon).
 * bankAngle: roll angle in degrees (rotation of horizon).
 * pitchAngle: pitch value in degrees (vertical shift of horizon up/down).
 */
@Composable
fun AttitudeIndicator (
    bankAngle: Double,
    pitchAngle: Double,
    instrumentSize: Int
) {
    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // A factor of 0.85 of the half-size leaves a margin between the face and the canvas edge.
        val radius = (size.minDimension / 2f) * 0.85f

        // Clip the horizon to the round instrument face
        drawContext.canvas.save()
        drawContext.canvas.clipPath(Path().apply {
            addOval(
                Rect(
                    center.x - radius,
                    center.y - radius,
                    center.x + radius,
                    center.y + radius
                )
            )
        })

        // DrawScope.rotate turns clockwise for positive degrees, so a positive bank turns the
        // horizon counter-clockwise.
        rotate(degrees = -bankAngle.toFloat(), pivot = center) {
            // Each 5 degrees of pitch moves the horizon by 0.15 radius, and positive pitch moves
            // it down, exposing more sky. For example, pitch 10 with radius 100 gives an offset of
            // 30 px.
            val pitchOffset = ((pitchAngle / 5.0) * radius * 0.15).toFloat()
            // The sky reaches from the top down to the shifted horizon, because size.height / 2
            // equals center.y.
            drawRect(
                color = Color(0xFF4A90D9),
                topLeft = Offset(0f, 0f),
                size = Size(size.width, size.height / 2f + pitchOffset)
            )
            drawRect(
                color = Color(0xFF8B4513),
                topLeft = Offset(0f, center.y + pitchOffset),
                size = Size(size.width, size.height - center.y - pitchOffset)
            )
            drawLine(
                color = Color.White,
                start = Offset(0f, center.y + pitchOffset),
                end = Offset(size.width, center.y + pitchOffset),
                strokeWidth = 3f
            )
            // ladStep matches the 0.15 radius per 5 degrees used for pitchOffset, so rung i marks
            // i × 5 degrees above the horizon and negative i marks below it.
            val ladLen = radius * 0.3f
            val ladStep = radius * 0.15f
            val lines = listOf(-2, -1, 1, 2)
            for (i in lines) {
                val y = center.y + pitchOffset - i * ladStep
                // Kotlin's % keeps the sign, so -2 % 2 is 0 and -1 % 2 is -1. The ±10° rungs are
                // therefore full length and the ±5° rungs are 60%.
                val w = if (i % 2 == 0) ladLen else ladLen * 0.6f
                drawLine(
                    color = Color.White,
                    start = Offset(center.x - w, y),
                    end = Offset(center.x + w, y),
                    strokeWidth = 2f
                )
            }
        }

        // This ends the circular clip, so the fixed marks below are drawn unclipped.
        drawContext.canvas.restore()
        drawCircle(
            color = Color.Yellow,
            radius = 8f,
            center = center
        )

        val wingLen = radius * 0.5f
        drawLine(
            color = Color.Yellow,
            start = Offset(center.x - wingLen, center.y),
            end = Offset(center.x - radius * 0.15f, center.y),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color.Yellow,
            start = Offset(center.x + radius * 0.15f, center.y),
            end = Offset(center.x + wingLen, center.y),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )

        // Angles are measured from straight up, with x from sin and y from minus cos because
        // screen y grows downward. At 0 and ±30 and ±60 the ticks start at 0.85 radius instead of
        // 0.9, and the 0 tick is thicker.
        val bankAngles = listOf(0, 10, -10, 20, -20, 30, -30, 60, -60)
        for (a in bankAngles) {
            val rad = Math.toRadians(a.toDouble())
            val cosA = cos(rad)
            val sinA = sin(rad)
            val outer = radius * 0.98f
            val innerShort = radius * 0.9f
            val innerLong = radius * 0.85f
            val x1 = center.x + sinA.toFloat() * outer
            val y1 = center.y - cosA.toFloat() * outer
            val x2 = center.x + sinA.toFloat() * (if (a % 30 == 0) innerLong else innerShort)
            val y2 = center.y - cosA.toFloat() * (if (a % 30 == 0) innerLong else innerShort)
            drawLine(
                color = Color.White,
                start = Offset(x1, y1),
                end = Offset(x2, y2),
                strokeWidth = if (a == 0) 4f else 2f
            )
        }

        // The pointer turns with the horizon, so it sits at the scale tick for minus bankAngle. A
        // bank of 30 puts it on the -30 tick, left of the top.
        rotate(degrees = -bankAngle.toFloat(), pivot = center) {
            val arrowH = radius * 0.08f
            val arr = Path().apply {
                // The triangle spans 0.72 to 0.82 radius, just inside the 0.85 inner end of the
                // long ticks.
                moveTo(center.x, center.y - radius * 0.82f)
                lineTo(center.x - arrowH, center.y - radius * 0.72f)
                lineTo(center.x + arrowH, center.y - radius * 0.72f)
                close()
            }
            drawPath(path = arr, color = Color.White)
        }
        drawCircle(
            color = Color.White,
            radius = radius,
            center = center,
            style = Stroke(width = 4f)
        )
    }
}
