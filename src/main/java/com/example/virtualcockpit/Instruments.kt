/*
 * Draws the cockpit screen with Jetpack Compose. Each dial here is painted on a Canvas with
 * trigonometry around the canvas centre, using a radius of 0.85 of half the smaller side; numbers
 * are drawn with the platform Paint on the native canvas. InstrumentPanel takes one
 * InstrumentState snapshot and one InstrumentCallbacks set, places a left button column beside the
 * instrument grid, and stacks whatever popups and pages the state flags request on top. The cell
 * functions wrap each dial in InstrumentWithBezel and give the grid ready-made composables. Taps
 * return only through callbacks, and none of these composables remember state of their own.
 */
package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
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

/**
 * Full-screen notice that InstrumentPanel shows instead of the cockpit once the beta check reports
 * expiry. It is static text centred on black and offers no control to leave it.
 */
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


/**
 * speed is taken as knots and scaled to the chosen unit before drawing, but the face always reads
 * 0 to 200 in that unit. Any speedUnit other than 1 or 2 falls back to knots.
 */
@Composable
fun AirspeedDial(speed: Double, speedUnit: Int, instrumentSize: Int) {
    // Conversion factor from knots
    val conversionFactor = when (speedUnit) {
        1 -> 1.15078 // MPH
        2 -> 1.852   // KPH
        else -> 1.0  // Knots
    }
    // Example: 100 kt with speedUnit 2 gives 185.2, which the needle shows as 185.2 on the 0 to
    // 200 face.
    val displaySpeed = speed * conversionFactor
    val unitLabel = when (speedUnit) {
        1 -> "MPH"
        2 -> "KPH"
        else -> "KTS"
    }

    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2, size.height / 2)
        // The radius stays inside the canvas with a margin, leaving room for the white rim stroke.
        val radius = size.minDimension / 2 * 0.85f

        // Background
        drawCircle(color = Color.Black, radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        // Draw tick marks and text
        for (i in 0..40) { // The dial goes from 0 to 200 in steps of 5, one tick per step
            val speedVal = i * 5 // 0, 5, 10, ...
            // Canvas angles run clockwise from 3 o'clock because y points down. Tick 0 sits at 120
            // degrees (lower left) and tick 40 at 420 degrees, so the scale sweeps 300 degrees
            // clockwise through the top.
            val angleDegrees = 120 + (i * 7.5) // 7.5 degrees per tick, starting at 120 degrees
            val angleRad = Math.toRadians(angleDegrees)

            // Major ticks fall every 25, so 0, 25, ..., 200 give nine numbered ticks.
            val isMajorTick = speedVal % 25 == 0

            // Fractions of the radius where the ticks start
            val majorTickStartRadius = 0.8f
            val minorTickStartRadius = 0.90f

            // Major ticks start further in, at 0.8 of the radius, so they come out longer than
            // minor ticks.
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
                // The labels at 100, 150 and 175 sit further out than the 0.62 default used for
                // the other numbers.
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

                // The baseline is pushed down by a tenth of the radius so each number sits roughly
                // centred on its anchor point. A new Paint is built for every label on every draw.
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
        val needleAngle = -150.0 + (clampedSpeed / 200.0) * 300.0

        // With zero rotation the needle points straight up (canvas 270 degrees). Rotating by -150
        // puts 0 at 120 degrees and +150 puts 200 at 60 degrees, which matches the tick ring.
        // Example: 185.2 gives -150 + 0.926 × 300 = 127.8 degrees clockwise from up.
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

// Side of the square that holds a dial with its bezel ring, screws and knob:
// the grid sizes its dials as cell / 1.1, so the footprint fills the cell.
fun bezelFootprintDp(dialSize: Float): Float = dialSize * 1.1f

// Baseline y that centres the paint's text vertically on centerY.
fun centeredTextBaseline(centerY: Float, paint: Paint): Float {
    // ascent is negative and descent positive, so their mean is the offset from baseline to glyph
    // centre. Example: ascent -20 and descent 5 give a baseline of centerY + 7.5.
    val fm = paint.fontMetrics
    return centerY - (fm.ascent + fm.descent) / 2f
}

// Placeholders for the weather data of BankIndicatorWithWeather
class WindQuality

class QNHWithConfidence

/** Small bank-angle dial: fixed bank marks and a pointer that rolls with the aircraft. */
@Composable
fun BankIndicator(bankAngle: Double, instrumentSize: Int) {
    // Uses the same centre and radius rule as the other dials, so it lines up inside the same
    // bezel.
    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2, size.height / 2)
        val radius = size.minDimension / 2 * 0.85f

        drawCircle(color = Color.Black, radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        // Bank marks at 0, 10, 20, 30 and 60 degrees either side
        for (a in listOf(0, 10, -10, 20, -20, 30, -30, 60, -60)) {
            // x uses sin and y uses minus cos, so 0 degrees points straight up and positive angles
            // mark to the right.
            val rad = Math.toRadians(a.toDouble())
            val inner = radius * (if (a % 30 == 0) 0.80f else 0.88f)
            val outer = radius * 0.98f
            drawLine(
                color = Color.White,
                start = Offset(center.x + (sin(rad) * inner).toFloat(), center.y - (cos(rad) * inner).toFloat()),
                end = Offset(center.x + (sin(rad) * outer).toFloat(), center.y - (cos(rad) * outer).toFloat()),
                strokeWidth = if (a == 0) 4f else 2f
            )
        }

        // Roll pointer
        rotate(degrees = -bankAngle.toFloat(), pivot = center) {
            val arrowH = radius * 0.08f
            // The triangular tip points outward at 0.78 of the radius, with its base at 0.64 where
            // the stem ends.
            val arr = Path().apply {
                moveTo(center.x, center.y - radius * 0.78f)
                lineTo(center.x - arrowH, center.y - radius * 0.64f)
                lineTo(center.x + arrowH, center.y - radius * 0.64f)
                close()
            }
            drawPath(path = arr, color = Color.Yellow)
            drawLine(
                color = Color.Yellow,
                start = center,
                end = Offset(center.x, center.y - radius * 0.64f),
                strokeWidth = 3f
            )
        }

        drawCircle(color = Color.White, radius = 8f, center = center)
    }
}

/**
 * Three-needle altimeter with a Kollsman window at 3 o'clock.
 * altimeterMode: 0 = GPS, 1 = QNH, 2 = QFE. kollsmanUnit: 0 = inHg, 1 = hPa.
 * Tapping the window calls onKollsmanWindowClick.
 */
@Composable
fun Altimeter(
    altitude: Double,
    altimeterMode: Int,
    qnhPressureMb: Float,
    qfePressureMb: Float,
    kollsmanUnit: Int,
    instrumentSize: Int,
    onKollsmanWindowClick: () -> Unit
) {
    // Any mode other than 0 or 2 is labelled QNH.
    val modeLabel = when (altimeterMode) {
        0 -> "GPS"
        2 -> "QFE"
        else -> "QNH"
    }
    // GPS mode still shows the QNH setting
    val settingMb = if (altimeterMode == 2) qfePressureMb else qnhPressureMb
    // kollsmanUnit 0 shows the millibar setting converted by FlightMath.hpaToInhg with two
    // decimals. Every other value shows whole millibars. Example: 1013.25 in hPa mode prints as
    // 1013.
    val settingText = if (kollsmanUnit == 0) "%.2f".format(FlightMath.hpaToInhg(settingMb)) else "%.0f".format(settingMb)

    // Kollsman window, as fractions of the dial radius
    val windowCenterX = 0.36f
    val windowWidth = 0.38f
    val windowHeight = 0.32f

    Box(modifier = Modifier.size(instrumentSize.dp)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val center = Offset(size.width / 2, size.height / 2)
            val radius = size.minDimension / 2 * 0.85f

            // Background
            drawCircle(color = Color.Black, radius = radius, center = center)
            drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

            // 50 ticks, 7.2 degrees apart; every fifth one carries a number
            for (i in 0 until 50) {
                // The -90 degree shift puts tick 0 at 12 o'clock. 50 ticks × 7.2 degrees close the
                // full circle.
                val angleRad = Math.toRadians(i * 7.2 - 90.0)
                val isMajorTick = i % 5 == 0
                val inner = radius * (if (isMajorTick) 0.82f else 0.90f)
                drawLine(
                    color = Color.White,
                    start = Offset(center.x + (inner * cos(angleRad)).toFloat(), center.y + (inner * sin(angleRad)).toFloat()),
                    end = Offset(center.x + (radius * 0.98f * cos(angleRad)).toFloat(), center.y + (radius * 0.98f * sin(angleRad)).toFloat()),
                    strokeWidth = if (isMajorTick) 3f else 1.5f
                )
            }

            // Numbers 0-9, 36 degrees apart, 0 at the top
            val numberPaint = Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = radius * 0.22f
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }
            for (n in 0..9) {
                // Each number lines up with every fifth tick (36 = 5 × 7.2). centeredTextBaseline
                // centres the digit on the circle point instead of sitting on it.
                val angleRad = Math.toRadians(n * 36.0 - 90.0)
                val x = center.x + (radius * 0.66f * cos(angleRad)).toFloat()
                val y = center.y + (radius * 0.66f * sin(angleRad)).toFloat()
                drawContext.canvas.nativeCanvas.drawText(n.toString(), x, centeredTextBaseline(y, numberPaint), numberPaint)
            }

            // Kollsman window: mode on the first line, setting on the second
            val boxCx = center.x + radius * windowCenterX
            val boxW = radius * windowWidth
            val boxH = radius * windowHeight
            // A filled black rectangle goes first so ticks and digits under the window are hidden.
            // The white outline is then drawn at the same rectangle.
            drawRect(
                color = Color.Black,
                topLeft = Offset(boxCx - boxW / 2, center.y - boxH / 2),
                size = Size(boxW, boxH)
            )
            drawRect(
                color = Color.White,
                topLeft = Offset(boxCx - boxW / 2, center.y - boxH / 2),
                size = Size(boxW, boxH),
                style = Stroke(width = 1.5f)
            )
            val windowPaint = Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = radius * 0.12f
                textAlign = Paint.Align.CENTER
                isAntiAlias = true
            }
            // The two lines are centred a quarter of the window height above and below the dial's
            // horizontal centre line.
            drawContext.canvas.nativeCanvas.drawText(modeLabel, boxCx, centeredTextBaseline(center.y - boxH / 4, windowPaint), windowPaint)
            drawContext.canvas.nativeCanvas.drawText(settingText, boxCx, centeredTextBaseline(center.y + boxH / 4, windowPaint), windowPaint)

            // 10,000 ft needle: thin triangle reaching the rim, one turn per 100,000 ft
            rotate(degrees = (altitude / 100000.0 * 360.0 % 360.0).toFloat(), pivot = center) {
                val tri = Path().apply {
                    moveTo(center.x, center.y - radius * 0.98f)
                    lineTo(center.x - radius * 0.035f, center.y)
                    lineTo(center.x + radius * 0.035f, center.y)
                    close()
                }
                drawPath(path = tri, color = Color.White)
            }

            // 1,000 ft needle: short and wide, one turn per 10,000 ft
            rotate(degrees = (altitude / 10000.0 * 360.0 % 360.0).toFloat(), pivot = center) {
                drawLine(
                    color = Color.White,
                    start = center,
                    end = Offset(center.x, center.y - radius * 0.5f),
                    strokeWidth = 12f,
                    cap = StrokeCap.Round
                )
            }

            // 100 ft needle: long and thin, one turn per 1,000 ft
            rotate(degrees = (altitude / 1000.0 * 360.0 % 360.0).toFloat(), pivot = center) {
                drawLine(
                    color = Color.White,
                    start = center,
                    end = Offset(center.x, center.y - radius * 0.8f),
                    strokeWidth = 4f,
                    cap = StrokeCap.Round
                )
            }

            // Draw center cap
            drawCircle(color = Color.White, radius = 10f, center = center)
        }

        // Clickable area over the Kollsman window
        val radiusDp = instrumentSize * 0.5f * 0.85f
        val boxWDp = radiusDp * windowWidth
        val boxHDp = radiusDp * windowHeight
        // Declared after the Canvas so it is layered above it and receives taps on the window.
        Box(
            modifier = Modifier
                .offset(
                    x = (instrumentSize / 2f + radiusDp * windowCenterX - boxWDp / 2f).dp,
                    y = (instrumentSize / 2f - boxHDp / 2f).dp
                )
                .size(width = boxWDp.dp, height = boxHDp.dp)
                .clickable { onKollsmanWindowClick() }
        )
    }
}

// Grid cell contents: each returns the composable that draws one instrument in its bezel.
internal fun airspeedCell(size: Int, state: InstrumentState): @Composable () -> Unit = {
    InstrumentWithBezel(size) { AirspeedDial(state.speed, state.speedUnit, size) }
}

internal fun attitudeCell(size: Int, state: InstrumentState): @Composable () -> Unit = {
    InstrumentWithBezel(size) { AttitudeIndicator(state.bankAngle, state.pitch, size) }
}

/**
 * Only this cell adds the bottom-left knob. The knob and the window report separate taps
 * (onKollsmanKnobTap, onKollsmanWindowTap).
 */
internal fun altimeterCell(
    size: Int,
    callbacks: InstrumentCallbacks,
    state: InstrumentState
): @Composable () -> Unit = {
    InstrumentWithBezel(size, bottomLeftKnob = true, onBottomLeftKnobClick = callbacks.onKollsmanKnobTap) {
        Altimeter(
            state.altitude, state.altimeterMode, state.qnhPressureMb, state.qfePressureMb,
            state.kollsmanUnit, size, callbacks.onKollsmanWindowTap
        )
    }
}

internal fun gMeterCell(size: Int, state: InstrumentState): @Composable () -> Unit = {
    InstrumentWithBezel(size) { GMeterDial(state.currentG, size) }
}

internal fun turnCoordinatorCell(
    size: Int,
    state: InstrumentState,
    callbacks: InstrumentCallbacks
): @Composable () -> Unit = {
    InstrumentWithBezel(size) {
        // The tap handler for GPS motion is passed through to the dial as is.
        TurnCoordinator(state.turnRate, state.lateralG, state.turnRateSource, size, callbacks.onToggleGpsMotion)
    }
}

internal fun headingCell(
    size: Int,
    state: InstrumentState,
    callbacks: InstrumentCallbacks
): @Composable () -> Unit = {
    InstrumentWithBezel(size) { HeadingIndicator(state.heading, state.headingSource, size, callbacks.onToggleGpsHeading) }
}

internal fun verticalSpeedCell(size: Int, state: InstrumentState): @Composable () -> Unit = {
    InstrumentWithBezel(size) { VerticalSpeedIndicator(state.verticalSpeed, size) }
}

internal fun clockCell(size: Int, state: InstrumentState): @Composable () -> Unit = {
    InstrumentWithBezel(size) { ClockDial(state.timeMillis, state.isNetworkTimeSynced, size) }
}

// One button of the left column. No onClick means a status display that can't be tapped.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PanelButton(
    text: String,
    bgColor: Color,
    textColor: Color,
    btnWidth: Float,
    btnHeight: Float,
    fontSize: Float,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(6.dp)
    // clip comes before background so taps and the fill both follow the rounded shape.
    var modifier = Modifier
        .size(width = btnWidth.dp, height = btnHeight.dp)
        .clip(shape)
        .background(bgColor, shape)
    // Without onClick, no click handling is attached, so an onLongClick passed alone has no
    // effect.
    if (onClick != null) {
        modifier = modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // maxLines = 1 keeps labels on one line, so long text is cut rather than made taller.
        Text(text = text, color = textColor, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** The whole screen: button column, 4×2 instrument grid, and any open popup or menu page. */
@Composable
fun InstrumentPanel(state: InstrumentState, callbacks: InstrumentCallbacks, baroCalManager: BaroCalManager) {
    // Checked on every recomposition, so the beta expiry takes effect while the app is running
    if (callbacks.isBetaExpired()) {
        BetaTimeoutScreen()
        return
    }

    // Button sizes follow the screen height
    val screenHeight = LocalConfiguration.current.screenHeightDp.toFloat()
    // Example: a 400 dp tall screen gives 36.4 dp buttons that are 58.2 dp wide, with an 11.6 sp
    // font. At 800 dp the height is capped at 56, giving 89.6 dp width and a 17.9 sp font.
    val btnHeight = (screenHeight / 11f).coerceIn(28f, 56f)
    val btnWidth = btnHeight * 1.6f
    val btnPadding = btnHeight * 0.1f
    // The column width includes padding on both sides. It is also passed to the grid so the grid
    // knows how much width the column takes.
    val btnColWidth = btnWidth + btnPadding * 2f
    val btnFontSize = (btnHeight * 0.32f).coerceIn(10f, 18f)
    val btnSmallFontSize = btnFontSize * 0.8f
    val btnSpacer = btnHeight * 0.12f
    val btnGroupSpacer = btnHeight * 0.4f
    val barHeight = btnHeight * 0.45f

    val dark = Color(0xFF333333)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar: version
            Box(
                modifier = Modifier.fillMaxWidth().height(barHeight.dp),
                contentAlignment = Alignment.Center
            ) {
                // Both bars use barHeight, and the grid row takes the remaining height through
                // weight(1f).
                Text(text = "Virtual Cockpit v" + state.appVersion, color = Color.Gray, fontSize = btnSmallFontSize.sp)
            }

            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Left button column
                Column(
                    modifier = Modifier.width(btnColWidth.dp).fillMaxHeight().padding(btnPadding.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    PanelButton("MENU", dark, Color.White, btnWidth, btnHeight, btnFontSize, callbacks.onMenuTap)
                    Spacer(modifier = Modifier.height(btnGroupSpacer.dp))

                    // Speed units; the chosen one is yellow
                    for ((unit, label) in listOf(0 to "KTS", 1 to "MPH", 2 to "KPH")) {
                        val chosen = state.speedUnit == unit
                        PanelButton(
                            label,
                            if (chosen) Color.Yellow else dark,
                            if (chosen) Color.Black else Color.White,
                            btnWidth, btnHeight, btnFontSize,
                            { callbacks.onSpeedUnitChange(unit) }
                        )
                        Spacer(modifier = Modifier.height(btnSpacer.dp))
                    }
                    Spacer(modifier = Modifier.height(btnGroupSpacer.dp))

                    // Flight data recorder
                    if (state.isRecording) {
                        PanelButton("STOP", Color.Red, Color.White, btnWidth, btnHeight, btnFontSize, callbacks.onStopRecording)
                    } else {
                        PanelButton("FDR", dark, Color.White, btnWidth, btnHeight, btnFontSize, callbacks.onStartRecording)
                    }
                    Spacer(modifier = Modifier.height(btnSpacer.dp))
                    // Long press picks another folder for the recordings
                    PanelButton(
                        "FILES", dark, Color.White, btnWidth, btnHeight, btnSmallFontSize,
                        onClick = callbacks.onOpenFiles,
                        onLongClick = callbacks.onChangeFdrFolder
                    )
                    Spacer(modifier = Modifier.height(btnGroupSpacer.dp))

                    // Master caution: GPS status, not clickable
                    when {
                        // The order of checks matters. Available GPS shows a green tick, GPS that
                        // is enabled but not available shows a grey cross, and anything else shows
                        // yellow.
                        state.isGpsAvailable -> PanelButton("MC ✓", Color(0xFF2E7D32), Color.White, btnWidth, btnHeight, btnFontSize, null)
                        state.isGpsEnabled -> PanelButton("MC ✗", Color.Gray, Color.White, btnWidth, btnHeight, btnFontSize, null)
                        else -> PanelButton("MC", Color.Yellow, Color.Black, btnWidth, btnHeight, btnFontSize, null)
                    }
                }

                // The 4×2 instrument grid
                BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // InstrumentGrid returns a function of this constraints scope, which is called
                    // right away so the grid can size its cells from the space left of the
                    // buttons.
                    InstrumentGrid(
                        btnColWidth, btnWidth, btnHeight, btnFontSize, btnSmallFontSize,
                        btnSpacer, btnGroupSpacer, btnPadding, state, callbacks
                    ).invoke(this)
                }
            }

            // Bottom bar: website
            Box(
                modifier = Modifier.fillMaxWidth().height(barHeight.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "www.virtualcockpit.example", color = Color.Gray, fontSize = btnSmallFontSize.sp)
            }
        }

        // Popups come after the main Column inside the same Box, so they draw over it. Several
        // flags can be on at once, and later ones cover earlier ones.
        if (state.showKollsmanPopup) {
            KollsmanPopup(
                altimeterMode = state.altimeterMode,
                qnhPressureMb = state.qnhPressureMb,
                qfePressureMb = state.qfePressureMb,
                pressureUnit = state.kollsmanUnit,
                currentAltitudeFt = state.altitude,
                correctedPressureMb = state.baroSlopeMb * state.rawPressureMb + state.baroOffsetMb,
                refElevationFt = state.refElevationFt,
                onPressureSet = callbacks.onKollsmanChange,
                onStd = callbacks.onKollsmanStd,
                onUnitToggle = callbacks.onKollsmanUnitToggle,
                onDismiss = callbacks.onKollsmanPopupDismiss
            )
        }
        if (state.showMenuPopup) MenuPopup(callbacks)
        if (state.showInstructionsPage) InstructionsPage(callbacks.onInstructionsDismiss)
        if (state.showTheoryPage) TheoryPage(callbacks.onTheoryDismiss)
        if (state.showHelpPage) HelpPage(callbacks.onHelpDismiss)
        if (state.showCalibratePage) CalibratePage(state, callbacks.onCalibrateCal, callbacks.onCalibrateDismiss)
        if (state.showDataPage) DataPage(state, callbacks.onDataDismiss)
        // Only this page also receives the BaroCalManager, plus a separate long-press callback.
        if (state.showCalStatusPage) CalStatusPage(state, baroCalManager, callbacks.onCalStatusLongPress, callbacks.onCalStatusDismiss)
        if (state.showAboutPage) AboutPage(state, callbacks.onAboutDismiss)
    }
}
