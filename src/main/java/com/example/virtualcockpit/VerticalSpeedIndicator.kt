package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * verticalSpeed is in feet per minute. instrumentSize is the side of the square canvas in dp.
 */
@Composable
fun VerticalSpeedIndicator(
    verticalSpeed: Double, 
    instrumentSize: Int
) {
    // Draw the vertical speed indicator - limited to ±2000 fpm range
    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        // The 0.85 factor leaves a margin, so the 4 px ring stroke, which straddles the radius,
        // stays inside the canvas.
        val radius = size.minDimension / 2 * 0.85f
        val center = Offset(size.width / 2, size.height / 2)

        // Draw background
        drawCircle(
            color = Color.Black,
            radius = radius,
            center = center
        )
        
        // Draw outer ring
        drawCircle(
            color = Color.White,
            radius = radius,
            center = center,
            style = Stroke(width = 4f)
        )
        
        // VSI dial spans a full circle from -2000 to +2000 fpm
        // In Canvas coordinates:
        // 0° = East (right), 90° = South (down), 180° = West (left), 270° = North (up)
        // -2000 fpm sits at 0° (right), 0 at 180° (left), +2000 back at 360° (right)
        
        // Draw the tick marks
        for (i in -2000..2000 step 100) {
            // Convert VS value to angle
            val angle = i / 2000.0 * 180.0 + 180.0
            // Worked mapping: -2000 → 0° (right), -1000 → 90° (down), 0 → 180° (left), +1000 →
            // 270° (up). Climbs therefore sweep the top half.
            val adjustedAngle = Math.toRadians(angle)
            
            // Check if this is a major tick
            val isMajorTick = i % 1000 == 0
            // Multiples of 1000 are also multiples of 500, so the major check must come first in
            // the `when` blocks below.
            val isSemiMajorTick = i % 500 == 0
            
            // Different length ticks - longer for major/semi-major
            val tickLength = when {
                // Every tick ends at 0.98 × radius. Major ticks are 0.20 radius long, semi-major
                // 0.15 and minor 0.10.
                isMajorTick -> 0.78f
                isSemiMajorTick -> 0.83f
                else -> 0.88f
            }
            
            // Line thickness for different tick types
            val lineWidth = when {
                isMajorTick -> 3f
                isSemiMajorTick -> 2.5f
                else -> 1.5f
            }
            
            // Draw tick line
            val startX = center.x + (radius * tickLength * cos(adjustedAngle)).toFloat()
            val startY = center.y + (radius * tickLength * sin(adjustedAngle)).toFloat()
            val endX = center.x + (radius * 0.98f * cos(adjustedAngle)).toFloat()
            val endY = center.y + (0.98f * radius * sin(adjustedAngle)).toFloat()
            
            // -2000 and +2000 both land at 0°/360°, so that tick is drawn twice in the same place.
            drawLine(
                color = Color.White,
                start = Offset(startX, startY),
                end = Offset(endX, endY),
                strokeWidth = lineWidth
            )
        }
        
        // Labels in thousands of fpm; -2000 shares the position of +2000
        val vsiLabels = listOf(
            0 to "0",
            500 to ".5",
            1000 to "1",
            1500 to "1.5",
            2000 to "2",
            -500 to ".5",
            -1000 to "1",
            -1500 to "1.5"
        )
        
        // Negative labels carry no sign. Their half of the dial (bottom, DN) gives the direction.
        for ((fpm, label) in vsiLabels) {
            val angle = fpm / 2000.0 * 180.0 + 180.0
            val adjustedAngle = Math.toRadians(angle)
            // At 0.62 × radius the labels sit inside the innermost tick start at 0.78.
            val labelDistance = 0.62f * radius
            
            val textX = center.x + (labelDistance * cos(adjustedAngle)).toFloat()
            val textY = center.y + (labelDistance * sin(adjustedAngle)).toFloat()
            
            // drawText places the baseline at y, so the 0.09 × radius drop roughly centres the
            // glyphs on the label point.
            drawContext.canvas.nativeCanvas.drawText(
                label,
                textX,
                textY + (radius * 0.09f),
                Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = radius * 0.23f
                    textAlign = Paint.Align.CENTER
                }
            )
        }
        
        // Name the centerpoints UP and DN
        // Draw UP at center top
        drawContext.canvas.nativeCanvas.drawText(
            "UP",
            center.x,
            center.y - (radius * 0.35f),
            Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = radius * 0.18f
                textAlign = Paint.Align.CENTER
            }
        )
        
        // Draw DN at center bottom
        drawContext.canvas.nativeCanvas.drawText(
            "DN",
            center.x,
            center.y + (radius * 0.45f),
            Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = radius * 0.18f
                textAlign = Paint.Align.CENTER
            }
        )
        
        // Calculate needle position - clamped to the dial range
        val clampedVS = verticalSpeed.coerceIn(-2000.0, 2000.0)
        // Example: +500 fpm → 225°, up and to the left, toward "UP".
        val verticalSpeedAngle = clampedVS / 2000.0 * 180.0 + 180.0
        val adjustedAngle = Math.toRadians(verticalSpeedAngle)
        val needleLength = radius * 0.7f
        
        // Draw needle
        val needleEnd = Offset(
            center.x + (needleLength * cos(adjustedAngle)).toFloat(),
            center.y + (needleLength * sin(adjustedAngle)).toFloat()
        )
        
        // Draw the needle
        drawLine(
            color = Color.White,
            start = center,
            end = needleEnd,
            strokeWidth = 5f,
            cap = StrokeCap.Round
        )
        
        // Draw center pivot
        drawCircle(Color.White, radius = 10f, center = center)
    }
}
