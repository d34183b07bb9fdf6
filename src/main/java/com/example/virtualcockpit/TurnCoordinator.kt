/*
 * Draws a turn coordinator instrument in Compose. A square Box holds a Canvas that paints the
 * dial, the turn and level marks, an airplane symbol tilted by the turn rate, a text box showing
 * the source string, and a slip ball moved by lateral G. Most Canvas geometry scales with a radius
 * derived from the canvas size, but a few stroke and symbol sizes are fixed pixels. A transparent
 * clickable Box is stacked after the Canvas over the source box and forwards taps to
 * onSourceClick. Its offset and size are recomputed in dp from instrumentSize using the same
 * fractions.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Turn coordinator dial with its source box, ball tube and ball,
// and a click target over the source box.
@Composable
fun TurnCoordinator(
    turnRate: Double,
    lateralG: Float,
    source: String,
    instrumentSize: Int,
    onSourceClick: () -> Unit
) {
    // The Box is instrumentSize dp square and the Canvas fills it, so canvas pixels and the
    // overlay's dp describe the same square at the screen density.
    Box(modifier = Modifier.size(instrumentSize.dp)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            val cx = width / 2f
            val cy = height / 2f
            // The radius uses the smaller side and keeps 85% of the half-size, which leaves a
            // margin for the 4 px outline. With a 400 px canvas it is 170 px, and every
            // radius-based length below scales from it.
            val radius = (width.coerceAtMost(height) / 2f) * 0.85f
            val infoBoxTextSize = radius * 0.13f

            // Background dial
            drawCircle(Color.Black, radius, Offset(cx, cy))
            drawCircle(Color.White, radius, Offset(cx, cy), style = Stroke(width = 4f))

            // Standard Turn Markers 
            // Canvas drawing: cos(165) is left, cos(15) is right.
            val leftAngleRad = Math.toRadians(165.0)
            // Canvas y grows downward, so sin(15°) and sin(165°) are positive. Both standard rate
            // marks therefore sit slightly below the horizontal, matching the clockwise rotation
            // the airplane gets for a positive turn rate.
            val rightAngleRad = Math.toRadians(15.0)
            
            // Draw L and R text
            drawContext.canvas.nativeCanvas.drawText(
                "L", 
                cx + (radius * 0.65f * cos(leftAngleRad)).toFloat(), 
                cy + (radius * 0.65f * sin(leftAngleRad)).toFloat() + radius * 0.07f, 
                android.graphics.Paint().apply { 
                    color = android.graphics.Color.WHITE
                    // Each label gets a new Paint on every draw. The baseline is pushed down by
                    // 0.07r so the letter sits around the 0.65r point rather than wholly above it.
                    textSize = radius * 0.21f
                    textAlign = android.graphics.Paint.Align.CENTER 
                }
            )
            drawContext.canvas.nativeCanvas.drawText(
                "R", 
                cx + (radius * 0.65f * cos(rightAngleRad)).toFloat(), 
                cy + (radius * 0.65f * sin(rightAngleRad)).toFloat() + radius * 0.07f, 
                android.graphics.Paint().apply { 
                    color = android.graphics.Color.WHITE
                    textSize = radius * 0.21f
                    textAlign = android.graphics.Paint.Align.CENTER 
                }
            )

            // Standard rate turn marks (1 for Left, 1 for Right)
            listOf(leftAngleRad, rightAngleRad).forEach { angle ->
                drawLine(
                    color = Color.White,
                    start = Offset(cx + (radius * 0.82f * cos(angle)).toFloat(), cy + (radius * 0.82f * sin(angle)).toFloat()),
                    end = Offset(cx + (radius * 0.98f * cos(angle)).toFloat(), cy + (radius * 0.98f * sin(angle)).toFloat()),
                    strokeWidth = 4f
                )
            }

            // Level marks (Yellow)
            // Left is 180, Right is 0
            val leftYellowAngleRad = Math.toRadians(180.0)
            val rightYellowAngleRad = Math.toRadians(0.0)
            // The yellow level marks start at 0.74r, inside the 0.82r start of the white rate
            // marks, so they are longer and also wider at 6 px.
            listOf(leftYellowAngleRad, rightYellowAngleRad).forEach { angle ->
                drawLine(
                    color = Color.Yellow,
                    start = Offset(cx + (radius * 0.74f * cos(angle)).toFloat(), cy + (radius * 0.74f * sin(angle)).toFloat()),
                    end = Offset(cx + (radius * 0.98f * cos(angle)).toFloat(), cy + (radius * 0.98f * sin(angle)).toFloat()),
                    strokeWidth = 6f
                )
            }
            
            // Center fixed reference mark (Vertical)
            drawLine(
                color = Color.White,
                start = Offset(cx, cy - radius * 0.88f),
                end = Offset(cx, cy - radius * 0.98f),
                strokeWidth = 4f
            )

            // Airplane symbol
            // A turn rate of 3.0 deg/s tilts the symbol by 15 deg onto the standard rate marks.
            // The tilt is limited to 30 deg either way.
            val maxTiltAngle = 15.0 // Tilt at maxTurnRateScale
            val maxTurnRateScale = 3.0 // Turn rate (deg/s) corresponding to maxTiltAngle
            
            // The scale is linear: 3 deg/s gives 15°, so 4.5 deg/s gives 22.5°. The ±30° clamp is
            // reached at ±6 deg/s, and a negative rate tilts the symbol counterclockwise.
            val needleAngle = (turnRate / maxTurnRateScale) * maxTiltAngle
            val clampedNeedleAngle = needleAngle.coerceIn(-30.0, 30.0).toFloat()

            // The rotation about the dial center applies to all three lines in the block. Positive
            // degrees turn clockwise, dropping the right wing toward the 15° mark.
            withTransform({
                rotate(degrees = clampedNeedleAngle, pivot = Offset(cx, cy))
            }) {
                // The fuselage and the cross bar use fixed pixel lengths, so unlike the wings they
                // do not scale with instrumentSize.
                drawLine(
                    color = Color.White,
                    start = Offset(cx, cy - 25f),
                    end = Offset(cx, cy + 25f),
                    strokeWidth = 6f,
                    cap = StrokeCap.Round
                )
                // Wings
                drawLine(
                    color = Color.White,
                    start = Offset(cx - radius * 0.45f, cy),
                    end = Offset(cx + radius * 0.45f, cy),
                    strokeWidth = 6f,
                    cap = StrokeCap.Round
                )
                // Short cross bar above the wings
                drawLine(
                    color = Color.White,
                    start = Offset(cx - 20f, cy - 10f),
                    end = Offset(cx + 20f, cy - 10f),
                    strokeWidth = 4f,
                    cap = StrokeCap.Round
                )
            }
            
            // "2 MIN" Text below the dial center
            drawContext.canvas.nativeCanvas.drawText(
                "2 MIN", cx, cy + radius * 0.55f,
                android.graphics.Paint().apply { color = android.graphics.Color.WHITE; textSize = radius * 0.16f; textAlign = android.graphics.Paint.Align.CENTER }
            )
            
            // SOURCE INFO BOX INSIDE INSTRUMENT (Near Top)
            val infoBoxCenterY = cy - radius * 0.44f
            // The box center offset, width and height are 0.44r, 0.44r and 0.22r. The clickable
            // overlay at the end repeats these fractions, so both places must change together.
            val infoBoxWidth = radius * 0.44f
            val infoBoxHeight = radius * 0.22f
            
            // The black fill is drawn before the white outline so the stroke stays visible on top.
            drawRect(
                color = Color.Black,
                topLeft = Offset(cx - infoBoxWidth/2, infoBoxCenterY - infoBoxHeight/2),
                size = Size(infoBoxWidth, infoBoxHeight)
            )
            drawRect(
                color = Color.White,
                topLeft = Offset(cx - infoBoxWidth/2, infoBoxCenterY - infoBoxHeight/2),
                size = Size(infoBoxWidth, infoBoxHeight),
                style = Stroke(width = 1.5f)
            )
            
            val textPaintSource = android.graphics.Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = infoBoxTextSize
                textAlign = android.graphics.Paint.Align.CENTER
                isAntiAlias = true
            }
            
            // centeredTextBaseline receives the box's center Y and this Paint, whose text size is
            // 0.13r, and its result is used as the baseline for the source string.
            drawContext.canvas.nativeCanvas.drawText(
                source,
                cx,
                centeredTextBaseline(infoBoxCenterY, textPaintSource),
                textPaintSource
            )

            // Ball Slip Indicator Tube
            val tubeY = cy + radius * 0.75f
            val tubeWidth = radius * 0.6f
            // The tube height is a fixed 28 px, while its width follows the radius at 0.6r.
            val tubeHeight = 28f
            
            drawRect(
                color = Color(0xFF606060), // Gray tube
                topLeft = Offset(cx - tubeWidth/2, tubeY - tubeHeight/2),
                size = Size(tubeWidth, tubeHeight)
            )
            // Tube border
            drawRect(
                color = Color.White,
                topLeft = Offset(cx - tubeWidth/2, tubeY - tubeHeight/2),
                size = Size(tubeWidth, tubeHeight),
                style = Stroke(width = 2f)
            )
            
            // Cage lines at the middle of the tube
            val middleLineWidth = 28f
            // The two cage lines stand 14 px on either side of the center, so a centered ball with
            // its drawn 12 px radius fits between them.
            drawLine(
                color = Color.White,
                start = Offset(cx - middleLineWidth/2, tubeY - tubeHeight/2),
                end = Offset(cx - middleLineWidth/2, tubeY + tubeHeight/2),
                strokeWidth = 3f
            )
            drawLine(
                color = Color.White,
                start = Offset(cx + middleLineWidth/2, tubeY - tubeHeight/2),
                end = Offset(cx + middleLineWidth/2, tubeY + tubeHeight/2),
                strokeWidth = 3f
            )
            
            // Ball Calculation
            val ballRadius = 24f
            // The circles are drawn with radius ballRadius / 2 = 12 px. Travel is half the tube
            // minus those 12 px and a 4 px gap, so with r = 200 px it is 60 - 16 = 44 px.
            val maxBallTravel = tubeWidth / 2f - ballRadius / 2f - 4f
            // lateralG maps at 275 px per unit regardless of instrument size. A value of 0.1 gives
            // 27.5 px to the right; 0.2 gives 55 px, which is clamped to 44 in the example above.
            // Negative values move the ball left.
            val ballX = (lateralG * 275f).coerceIn(-maxBallTravel, maxBallTravel)
            
            // Draw the ball
            drawCircle(
                color = Color.Black,
                radius = ballRadius / 2,
                center = Offset(cx + ballX, tubeY)
            )
            // The outline is drawn after the fill so the ring stays on top, and both circles share
            // the clamped center.
            drawCircle(
                color = Color.White,
                radius = ballRadius / 2,
                center = Offset(cx + ballX, tubeY),
                style = Stroke(width = 2f)
            )
        }
        // This Box is declared after the Canvas, so it sits above it and takes the taps. With
        // instrumentSize 200 the radius is 85 dp and the box is 37.4 by 18.7 dp. Its offset is x =
        // 100 - 18.7 = 81.3 dp and y = 100 - 37.4 - 9.35 = 53.25 dp, which is the top-left corner
        // of the drawn source box.
        Box(
            modifier = Modifier
                .offset(
                    x = ((instrumentSize / 2f) - (instrumentSize * .5f * .85f * .44f) / 2f).dp,
                    y = ((instrumentSize / 2f) - (instrumentSize * .5f * .85f * .44f) - (instrumentSize * .5f * .85f * .22f) / 2f).dp
                )
                .size(
                    width = (instrumentSize * .5f * .85f * .44f).dp,
                    height = (instrumentSize * .5f * .85f * .22f).dp
                )
                .clickable { onSourceClick() }
        )
    }
}
