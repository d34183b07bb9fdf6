package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

@Composable
fun BetaTimeoutScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "This Beta version of Virtual Cockpit has timed out.",
            color = Color.White,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "If you wish to install the latest beta version and continue to test Virtual Cockpit, please send a report telling us about your experience with this version.",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "Your report doesn't have to be long. Tell us that you tested version 1.5, what you liked or disliked, and any ideas you would like to see us add.",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))

        Text(text = "Email your report to:", color = Color.White, fontSize = 16.sp)
        Text(text = "beta.reports@mail.example", color = Color.Cyan, fontSize = 20.sp)

        Spacer(modifier = Modifier.height(32.dp))
        Text(
            text = "Thank You from\nThe Virtual Cockpit Development Team",
            color = Color.White,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}


@Composable
fun AirspeedDial(speed: Double, speedUnit: Int, instrumentSize: Int) {
    // Conversion factor from knots
    val conversionFactor = when (speedUnit) {
        1 -> 1.15078 // MPH
        2 -> 1.852   // KPH
        else -> 1.0  // Knots
    }
    val displaySpeed = speed * conversionFactor
    val unitLabel = when (speedUnit) {
        1 -> "MPH"
        2 -> "KPH"
        else -> "KTS"
    }

    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2, size.height / 2)
        val radius = size.minDimension / 2 * 0.85f

        // Background
        drawCircle(color = Color.Black, radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        // Draw tick marks and text
        for (i in 0..40) { // The dial goes from 0 to 200 in steps of 5, one tick per step
            val speedVal = i * 5 // 0, 5, 10, ...
            val angleDegrees = 120 + (i * 7.5) // 7.5 degrees per tick, starting at 120 degrees
            val angleRad = Math.toRadians(angleDegrees)

            val isMajorTick = speedVal % 25 == 0

            // Fractions of the radius where the ticks start
            val majorTickStartRadius = 0.8f
            val minorTickStartRadius = 0.90f

            val lineStartRadius = if (isMajorTick) (radius * majorTickStartRadius) else (radius * minorTickStartRadius)

            val startOffset = Offset(
                x = center.x + (lineStartRadius * cos(angleRad)).toFloat(),
                y = center.y + (lineStartRadius * sin(angleRad)).toFloat()
            )
            val endOffset = Offset(
                x = center.x + (radius * cos(angleRad)).toFloat(),
                y = center.y + (radius * sin(angleRad)).toFloat()
            )

            drawLine(
                color = Color.White,
                start = startOffset,
                end = endOffset,
                strokeWidth = if (isMajorTick) 3f else 2f
            )

            if (isMajorTick) {
                val textRadiusFraction = when (speedVal) {
                    100 -> 0.68f
                    150 -> 0.64f
                    175 -> 0.64f
                    else -> 0.62f
                }

                val textOffset = Offset(
                    x = center.x + (radius * textRadiusFraction * cos(angleRad)).toFloat(),
                    y = center.y + (radius * textRadiusFraction * sin(angleRad)).toFloat()
                )

                drawContext.canvas.nativeCanvas.drawText(
                    speedVal.toString(),
                    textOffset.x,

                    textOffset.y + (radius * 0.10f),
                    Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = radius * 0.22f
                        textAlign = Paint.Align.CENTER
                    }
                )
            }
        }

        // Draw unit label
        drawContext.canvas.nativeCanvas.drawText(
            unitLabel,
            center.x,
            center.y + radius * 0.35f,
            Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = radius * 0.16f
                textAlign = Paint.Align.CENTER
            }
        )

        // Draw needle
        val clampedSpeed = displaySpeed.coerceIn(0.0, 200.0)
        // Maps 0-200 onto a 300 degree sweep of the upward-pointing needle
        val needleAngle = -150.5 + (clampedSpeed / 200.0) * 300.0

        rotate(degrees = needleAngle.toFloat(), pivot = center) {
            drawLine(
                color = Color.White,
                start = center,
                end = Offset(center.x, center.y - radius * 0.7f),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
        }

        // Draw center cap
        drawCircle(color = Color.White, radius = 10f, center = center)
    }
}
