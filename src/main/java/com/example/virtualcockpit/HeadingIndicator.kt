/*
 * Draws an aircraft heading indicator on a Compose Canvas, plus two card wrappers that each host a
 * BankIndicator. The heading dial rotates a compass card (letters, numbers and ticks) by the
 * negative heading under a fixed yellow pointer, then draws an unrotated box in the centre showing
 * the source text. Text goes through the native Android canvas with a fresh Paint per label. A
 * transparent Box stacked after the Canvas repeats the info box geometry in dp so that tapping it
 * calls onSourceClick.
 */
package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

/**
 * Heading is in degrees, and instrumentSize is the square side length in dp, used for both the
 * Canvas and the tap overlay.
 */
@Composable
fun HeadingIndicator(
    heading: Double,
    source: String,
    instrumentSize: Int,
    onSourceClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(instrumentSize.dp)
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // The dial fills 85% of half the shorter side, leaving a margin for the outline
            // stroke; a 200 by 200 px canvas gives a radius of 85 px.
            val radius = minOf(size.width, size.height) / 2f * 0.85f
            val center = Offset(size.width / 2f, size.height / 2f)

            // The source label size scales with the dial, so a radius of 85 gives 11.05 px text.
            val textSize = radius * 0.13f

            // Draw dial
            drawCircle(Color.Black, radius, center)
            drawCircle(Color.White, radius, center, style = Stroke(4f))

            // The card turns opposite to the heading so that the current heading lands under the
            // top pointer: at heading 90 the card rotates by -90, bringing E from the right side
            // to the top.
            val rotation = -heading.toFloat()

            rotate(rotation, center) {
                // Cardinal labels
                val cardinals = listOf("N", "E", "S", "W")
                val cardinalDegrees = listOf(0, 90, 180, 270)

                cardinals.forEachIndexed { index, label ->
                    val degree = cardinalDegrees[index]
                    // Subtracting 90 puts 0° at the top, because screen angles start on the
                    // positive x axis and grow clockwise as y points down; 90° becomes 0 rad,
                    // which is the right side.
                    val angle = Math.toRadians(degree.toDouble() - 90)
                    val x = center.x + (radius * 0.62f * Math.cos(angle)).toFloat()
                    val y = center.y + (radius * 0.62f * Math.sin(angle)).toFloat()

                    // The baseline is pushed down by 0.14 radius so the 0.28-radius bold letters
                    // sit roughly centred on their point.
                    drawContext.canvas.nativeCanvas.drawText(
                        label,
                        x,
                        y + radius * 0.14f,
                        Paint().apply {
                            color = android.graphics.Color.WHITE
                            this.textSize = radius * 0.28f
                            textAlign = Paint.Align.CENTER
                            isFakeBoldText = true
                        }
                    )
                }

                // Degree numbers (every 30°)
                val degrees = listOf(30, 60, 120, 150, 210, 240, 300, 330)
                degrees.forEach { degree ->
                    val angle = Math.toRadians(degree.toDouble() - 90)
                    val x = center.x + (radius * 0.62f * Math.cos(angle)).toFloat()
                    val y = center.y + (radius * 0.62f * Math.sin(angle)).toFloat()

                    // Labels show tens of degrees, so 120 prints as "12" and 330 as "33".
                    drawContext.canvas.nativeCanvas.drawText(
                        (degree / 10).toString(),
                        x,
                        y + radius * 0.1f,
                        Paint().apply {
                            color = android.graphics.Color.WHITE
                            this.textSize = radius * 0.2f
                            textAlign = Paint.Align.CENTER
                        }
                    )
                }

                // Tick marks
                for (tick in 0..35) {
                    val degree = tick * 10
                    val angle = Math.toRadians(degree.toDouble() - 90)
                    val isMainTick = tick % 3 == 0
                    val inner = radius * (if (isMainTick) 0.85f else 0.92f)
                    val started = Offset(
                        center.x + (inner * Math.cos(angle)).toFloat(),
                        center.y + (inner * Math.sin(angle)).toFloat()
                    )
                    val ended = Offset(
                        center.x + (radius * Math.cos(angle)).toFloat(),
                        center.y + (radius * Math.sin(angle)).toFloat()
                    )
                    drawLine(Color.White, started, ended, strokeWidth = 2f)
                }
            }

            // Heading pointer (outside rotation)
            drawLine(
                color = Color.Yellow,
                start = Offset(center.x, center.y - radius * 0.95f),
                end = Offset(center.x, center.y - radius * 0.75f),
                strokeWidth = 6f,
                cap = StrokeCap.Round
            )

            // Info box
            val boxWidth = radius * 0.44f
            // The box measures 0.44 by 0.22 radius and is centred on the dial, above the rotated
            // card.
            val boxHeight = radius * 0.22f

            // The black fill is drawn before the outline so that it hides the ticks underneath
            // without covering its own border.
            drawRect(
                color = Color.Black,
                topLeft = Offset(center.x - boxWidth / 2f, center.y - boxHeight / 2f),
                size = androidx.compose.ui.geometry.Size(boxWidth, boxHeight)
            )

            drawRect(
                color = Color.White,
                topLeft = Offset(center.x - boxWidth / 2f, center.y - boxHeight / 2f),
                size = androidx.compose.ui.geometry.Size(boxWidth, boxHeight),
                style = Stroke(1.5f)
            )

            val sourcePaint = Paint().apply {
                color = android.graphics.Color.WHITE
                this.textSize = textSize
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }
            // The vertical position is computed by centeredTextBaseline from the centre y and this
            // paint.
            drawContext.canvas.nativeCanvas.drawText(
                source,
                center.x,
                centeredTextBaseline(center.y, sourcePaint),
                sourcePaint
            )
        }

        // Clickable area over the info box
        val instrumentSizeF = instrumentSize * 0.5f
        // These sizes repeat the canvas factors, with half the size times 0.85 standing in for the
        // radius; a size of 200 gives 37.4 by 18.7 at offset 81.3, 90.65.
        val infoBoxWidth = instrumentSizeF * 0.85f * 0.44f
        val infoBoxHeight = instrumentSizeF * 0.85f * 0.22f
        val offsetX = instrumentSize / 2f - infoBoxWidth / 2f
        val offsetY = instrumentSize / 2f - infoBoxHeight / 2f

        // Because this Box is declared after the Canvas, it sits on top and receives the taps.
        Box(
            modifier = Modifier
                .offset(x = offsetX.dp, y = offsetY.dp)
                .size(width = infoBoxWidth.dp, height = infoBoxHeight.dp)
                .clickable { onSourceClick() }
        )
    }
}

/**
 * Only bankAngle and instrumentSize are forwarded; the dial is wrapped in a dark card with 8 dp
 * padding.
 */
@Composable
fun BankIndicatorWithWeather(
    bankAngle: Double,
    windQuality: WindQuality? = null,
    windDirection: Int? = null,
    windSpeed: Int? = null,
    qnhData: QNHWithConfidence? = null,
    airportIcao: String = "KONO",
    isLoadingWeather: Boolean = false,
    onRefresh: () -> Unit = {},
    instrumentSize: Int
) {
    // The card is square at instrumentSize dp with a 0xFF1A1A1A background.
    Card(
        modifier = Modifier.size(instrumentSize.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1A1A1A)
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp)
        ) {
            // Bank indicator (bottom)
            BankIndicator(
                bankAngle = bankAngle,
                instrumentSize = instrumentSize
            )
        }
    }
}

/**
 * This uses the same card layout as BankIndicatorWithWeather, forwarding only bankAngle and
 * instrumentSize to BankIndicator.
 */
@Composable
fun TurnBankIndicatorWithBall(
    turnRate: Double,
    lateralG: Double,
    bankAngle: Double,
    instrumentSize: Int
) {
    Card(
        modifier = Modifier.size(instrumentSize.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1A1A1A)
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp)
        ) {
            // Bank indicator (bottom)
            BankIndicator(
                bankAngle = bankAngle,
                instrumentSize = instrumentSize
            )
        }
    }
}
