/*
 * Draws a black bezel ring with four decorative screws around a centered instrument composable, in
 * a square box sized by bezelFootprintDp. Ring, screw and knob dimensions are fractions of
 * instrumentSize in dp, and the Canvas converts them to pixels with a single scale factor. When
 * bottomLeftKnob is set, the 135° screw is replaced by a ridged knob, and a transparent clickable
 * box is laid over it if a callback is given.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Wraps an instrument in a circular bezel with screws and an optional bottom-left knob.
@Composable
fun InstrumentWithBezel(
    instrumentSize: Int,
    bottomLeftKnob: Boolean = false,
    onBottomLeftKnobClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // All radii here are in dp; for instrumentSize 200 the ring runs from 85 to 92.65 dp, so it is
    // 7.65 dp wide, screws are 7 dp and the knob is 15 dp in radius.
    val whiteRingRadius = instrumentSize * 0.85f / 2f
    val bezelInnerRadius = whiteRingRadius
    val bezelOuterRadius = whiteRingRadius * 1.09f
    val bezelRingWidth = bezelOuterRadius - bezelInnerRadius
    val screwRadiusDp = instrumentSize * 0.035f
    val knobRadiusDp = instrumentSize * 0.075f
    val screwGapDp = instrumentSize * 0.01f
    val knobGapDp = instrumentSize * 0.005f
    val totalSize = bezelFootprintDp(instrumentSize.toFloat()).toInt()

    Box(modifier = Modifier.size(totalSize.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2
            val cy = size.height / 2
            // The canvas width in pixels divided by the box size in dp gives pixels per dp, so
            // every dp value below is multiplied by it before drawing.
            val scale = size.width / totalSize
            val innerR = bezelInnerRadius * scale
            val ringW = bezelRingWidth * scale
            val screwR = screwRadiusDp * scale
            val kr = knobRadiusDp * scale
            val gap = screwGapDp * scale
            // A stroke is centred on its path, so the arc is drawn at the middle of the ring to
            // make the stroke span exactly innerR to innerR + ringW.
            val midR = innerR + ringW / 2

            // Black rim
            drawArc(
                color = Color.Black,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(cx - midR, cy - midR),
                size = Size(midR * 2, midR * 2),
                style = Stroke(width = ringW)
            )

            // Screw and knob centres sit just outside the ring's outer edge, one radius plus a
            // small gap away, so they touch neither the ring nor each other.
            val screwDistance = innerR + ringW + gap + screwR
            val kDist = innerR + ringW + knobGapDp * scale + kr
            // The canvas y axis points down, so 45° is bottom-right, 135° bottom-left, 225°
            // top-left and 315° top-right.
            val positions = listOf(45.0, 135.0, 225.0, 315.0)

            positions.forEach { angleDeg ->
                val angleRad = Math.toRadians(angleDeg)
                val isBottomLeft = angleDeg == 135.0

                if (isBottomLeft && bottomLeftKnob) {
                    val kx = cx + (kDist * cos(angleRad)).toFloat()
                    val ky = cy + (kDist * sin(angleRad)).toFloat()
                    val kc = Offset(kx, ky)
                    drawCircle(color = Color(0xFF444444), radius = kr, center = kc)
                    drawCircle(color = Color.White, radius = kr, center = kc, style = Stroke(width = 2f))
                    // Eight white spokes at 45° steps, each running from 40% to 85% of the knob
                    // radius, give the knob its ridged face.
                    for (i in 0..7) {
                        val ia = Math.toRadians(i * 45.0)
                        drawLine(Color.White,
                            Offset(kx + (kr * 0.4f * cos(ia)).toFloat(), ky + (kr * 0.4f * sin(ia)).toFloat()),
                            Offset(kx + (kr * 0.85f * cos(ia)).toFloat(), ky + (kr * 0.85f * sin(ia)).toFloat()),
                            strokeWidth = 1.5f)
                    }
                } else {
                    val sx = cx + (screwDistance * cos(angleRad)).toFloat()
                    val sy = cy + (screwDistance * sin(angleRad)).toFloat()
                    val sc = Offset(sx, sy)
                    drawCircle(color = Color(0xFF4A4A4A), radius = screwR, center = sc)
                    val sl = screwR * 0.7f
                    drawLine(Color(0xFF2A2A2A), Offset(sx - sl, sy), Offset(sx + sl, sy), strokeWidth = 2f)
                    drawLine(Color(0xFF2A2A2A), Offset(sx, sy - sl), Offset(sx, sy + sl), strokeWidth = 2f)
                }
            }
        }

        // Clickable overlay on bottom-left knob
        if (bottomLeftKnob && onBottomLeftKnobClick != null) {
            // This distance is the same one used on the canvas, but kept in dp because offset and
            // size take dp; with instrumentSize 200 it is 92.65 + 1 + 15 = 108.65 dp.
            val kDist = bezelOuterRadius + knobGapDp + knobRadiusDp
            // Bottom-left position on the bezel ring
            val angleRad = Math.toRadians(135.0)
            // The offset is measured from the top-left corner, so the centre is half the box plus
            // the polar offset, and subtracting the knob radius below gives the overlay's corner.
            val kx = totalSize / 2f + (kDist * cos(angleRad)).toFloat()
            val ky = totalSize / 2f + (kDist * sin(angleRad)).toFloat()

            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (kx - knobRadiusDp).dp, y = (ky - knobRadiusDp).dp)
                    .size((knobRadiusDp * 2).dp)
                    .clickable(onClick = { onBottomLeftKnobClick() })
            )
        }

        // The instrument itself, at its own size
        Box(modifier = Modifier.size(instrumentSize.dp)) {
            content()
        }
    }
}
