/*
 * Provides light-on-dark text helpers and a draggable floating panel, then builds the menu and
 * each menu page on that panel. MenuPageFrame sizes the panel as a fixed share of the screen and
 * centres it once. A handler made by a factory on the title bar moves the panel by writing the
 * shared offset states, while the body scrolls. The menu only forwards taps to
 * InstrumentCallbacks, the text pages take their bodies from MenuPageTexts, and the other pages
 * show values read from an InstrumentState. CalibratePage alone computes something: it turns a
 * typed elevation and slope into a barometer offset for its callback.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.pow
import kotlin.math.roundToInt

// ─── Menu and menu pages ─────────────────────────────────────────────────────

private val PanelBg = Color(0xFF1A1A1A)
private val PanelBorder = Color(0xFF555555)
private val TitleBg = Color(0xFF2A2A2A)
private val TextLight = Color(0xFFDDDDDD)
private val TextGray = Color(0xFFAAAAAA)

// ── Page text styles, light on dark ──────────────────────────────────────────
@Composable
fun SectionHeader(text: String) {
    // Top padding is larger than bottom so a header sits closer to the text it introduces.
    Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
}

@Composable
fun SubHeader(text: String) {
    Text(text, color = TextLight, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
}

@Composable
fun BodyText(text: String) {
    Text(text, color = TextLight, fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp))
}

@Composable
fun BulletItem(text: String) {
    Row(Modifier.padding(start = 8.dp, top = 2.dp, bottom = 2.dp)) {
        // A fixed 16 dp bullet column keeps wrapped lines of the item text aligned.
        Text("\u2022", color = TextLight, fontSize = 14.sp, modifier = Modifier.width(16.dp))
        Text(text, color = TextLight, fontSize = 14.sp)
    }
}

// ── Floating panel ───────────────────────────────────────────────────────────
// Builds the title-bar drag handler from screen and panel sizes in px
private typealias DragHandlerFactory =
    (Int, Int, Int, Int, MutableState<Float>, MutableState<Float>) -> PointerInputEventHandler

// Draggable panel drawn over the instruments (a layer, not a Popup)
@Composable
fun MenuPageFloating(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Every floating page except CalibratePage uses MenuPageDragHandler; CalibratePage passes its
    // own factory to MenuPageFrame.
    MenuPageFrame(title, onDismiss, ::MenuPageDragHandler, content)
}

@Composable
private fun MenuPageFrame(
    title: String, onDismiss: () -> Unit,
    dragHandler: DragHandlerFactory,
    content: @Composable ColumnScope.() -> Unit
) {
    // Sizes are computed in dp for layout and in px for dragging: a 780 dp wide screen gives a 546
    // dp panel, and at density 2 that is 1560 px and 1092 px.
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Fixed size: 70% x 80% of the screen
    val panelWidthDp = config.screenWidthDp * 0.7f
    val panelHeightDp = config.screenHeightDp * 0.8f
    val screenWidthPx = with(density) { config.screenWidthDp.dp.roundToPx() }
    val screenHeightPx = with(density) { config.screenHeightDp.dp.roundToPx() }
    val panelWidthPx = with(density) { panelWidthDp.dp.roundToPx() }
    val panelHeightPx = with(density) { panelHeightDp.dp.roundToPx() }

    // Start centred on the screen
    val offsetX = remember { mutableStateOf(((screenWidthPx - panelWidthPx) / 2f).coerceAtLeast(0f)) }
    val offsetY = remember { mutableStateOf(((screenHeightPx - panelHeightPx) / 2f).coerceAtLeast(0f)) }

    // A full-screen box makes the offset measured from the screen's top-left corner and lets the
    // panel sit over the instruments.
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
                .size(panelWidthDp.dp, panelHeightDp.dp)
                .background(PanelBg, RoundedCornerShape(12.dp))
                .border(2.dp, PanelBorder, RoundedCornerShape(12.dp))
        ) {
            // Title bar doubles as the drag handle for moving the panel
            Box(modifier = Modifier.fillMaxWidth()
                .background(TitleBg, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .pointerInput(Unit, remember(screenWidthPx, panelWidthPx, screenHeightPx, panelHeightPx) {
                    dragHandler(screenWidthPx, panelWidthPx, screenHeightPx, panelHeightPx, offsetX, offsetY)
                })
                .padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterStart))
                // The close button lies inside the drag handle, so a tap on it dismisses while a
                // drag elsewhere on the bar moves the panel.
                Box(modifier = Modifier.align(Alignment.CenterEnd).size(28.dp)
                    .background(Color(0xFFCCCCCC), CircleShape).clickable { onDismiss() },
                    contentAlignment = Alignment.Center) {
                    Text("\u2715", color = Color.DarkGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // verticalScroll comes before padding, so the padding scrolls with the content instead
            // of staying fixed.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
                content()
            }
        }
    }
}

// ── Menu ─────────────────────────────────────────────────────────────────────
@Composable
fun MenuPopup(callbacks: InstrumentCallbacks) {
    // Items only forward to the callbacks; whether the menu closes on a tap is up to them.
    MenuPageFloating("MENU", callbacks.onMenuDismiss) {
        MenuItem("INSTRUCTIONS", callbacks.onInstructionsTap)
        MenuItem("THEORY", callbacks.onTheoryTap)
        MenuItem("HELP", callbacks.onHelpTap)
        MenuItem("CALIBRATE", callbacks.onCalibrateTap)
        MenuItem("DATA", callbacks.onDataTap)
        MenuItem("CAL STATUS", callbacks.onCalStatusTap)
        MenuItem("ABOUT", callbacks.onAboutTap)
    }
}

@Composable
private fun MenuItem(label: String, onClick: () -> Unit) {
    // The first padding makes the gap between items and lies outside the clickable area; the last
    // pads the label inside it.
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .background(Color(0xFF333333), RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

// ── Text pages ───────────────────────────────────────────────────────────────
@Composable
fun InstructionsPage(onDismiss: () -> Unit) {
    MenuPageFloating("INSTRUCTIONS", onDismiss, MenuPageTexts.instructions)
}

@Composable
fun TheoryPage(onDismiss: () -> Unit) {
    MenuPageFloating("THEORY", onDismiss, MenuPageTexts.theory)
}

@Composable
fun HelpPage(onDismiss: () -> Unit) {
    MenuPageFloating("HELP", onDismiss, MenuPageTexts.help)
}

// ── Calibrate: set the baro offset from a known elevation ────────────────────
@Composable
fun CalibratePage(state: InstrumentState, onCalibrate: (Float, Float, Float) -> Unit, onDismiss: () -> Unit) {
    // slopeText is seeded from the slope in use only when the page is first composed; later state
    // changes do not overwrite what was typed.
    val elevText = remember { mutableStateOf("") }
    val slopeText = remember { mutableStateOf(state.baroSlopeMb.toString()) }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedBorderColor = Color.Yellow, unfocusedBorderColor = PanelBorder,
        focusedLabelColor = Color.Yellow, unfocusedLabelColor = TextGray,
        cursorColor = Color.White
    )
    // The numeric keyboard does not stop other text from being pasted, so the CAL handler parses
    // both fields defensively.
    val numberKeys = KeyboardOptions(keyboardType = KeyboardType.Number)

    MenuPageFrame("CALIBRATE", onDismiss, ::CalibratePageDragHandler) {
        DataRow("RAW PRESSURE", "%.2f hPa".format(state.rawPressureMb))
        DataRow("OFFSET IN USE", "%.3f hPa".format(state.baroOffsetMb))
        DataRow("SLOPE IN USE", "%.5f".format(state.baroSlopeMb))
        DataRow("REF ELEVATION",
            if (state.refElevationFt.isNaN()) "---" else "%.0f ft".format(state.refElevationFt))
        DataRow("QNH", "%.2f hPa".format(state.qnhPressureMb))
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(elevText.value, { elevText.value = it },
            label = { Text("KNOWN ELEVATION (ft)") }, singleLine = true,
            keyboardOptions = numberKeys, colors = fieldColors, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(slopeText.value, { slopeText.value = it },
            label = { Text("SLOPE") }, singleLine = true,
            keyboardOptions = numberKeys, colors = fieldColors, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Box(Modifier.background(Color(0xFFCC6600), RoundedCornerShape(8.dp))
            .clickable {
                // No usable elevation: nothing to calibrate against
                val elevFt = elevText.value.trim().toFloatOrNull()?.takeIf { it.isFinite() } ?: return@clickable
                // An empty or unusable slope keeps the slope in use.
                val slope = slopeText.value.trim().toFloatOrNull()?.takeIf { it.isFinite() } ?: state.baroSlopeMb
                // ISA pressure at the known elevation under the current QNH (as BaroCalManager.addSample)
                val elevM = elevFt / FlightMath.M_TO_FT
                val isaMb = (state.qnhPressureMb *
                    (1 - elevM / FlightMath.HYPSOMETRIC_SCALE).pow(FlightMath.HYPSOMETRIC_EXPONENT)).toFloat()
                val offset = isaMb - slope * state.rawPressureMb
                // The page does not close itself; the callback receives offset, slope and the
                // elevation in feet.
                onCalibrate(offset, slope, elevFt)
            }
            .padding(horizontal = 28.dp, vertical = 10.dp)) {
            Text("CAL", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── Data: live FDR values ────────────────────────────────────────────────────
@Composable
fun DataPage(state: InstrumentState, onDismiss: () -> Unit) {
    // Converting to Double lets Float, Double and Int values share one two-decimal format.
    fun f2(v: Number) = "%.2f".format(v.toDouble())
    fun yn(b: Boolean) = if (b) "YES" else "NO"
    // Values are read from the state handed in, so the page refreshes only when a new state
    // recomposes it.
    MenuPageFloating("DATA", onDismiss) {
        SubHeader("FDR DATA")
        SectionHeader("ACCEL")
        DataRow("ACCEL X (G)", f2(state.accelX))
        DataRow("ACCEL Y (G)", f2(state.accelY))
        DataRow("ACCEL Z (G)", f2(state.accelZ))
        DataRow("RAW X (m/s\u00B2)", f2(state.rawAccelX))
        DataRow("RAW Y (m/s\u00B2)", f2(state.rawAccelY))
        DataRow("RAW Z (m/s\u00B2)", f2(state.rawAccelZ))
        SectionHeader("GYRO")
        DataRow("GYRO X", f2(state.gyroX))
        DataRow("GYRO Y", f2(state.gyroY))
        DataRow("GYRO Z", f2(state.gyroZ))
        SectionHeader("MAG")
        DataRow("MAG X", f2(state.rawMagX))
        DataRow("MAG Y", f2(state.rawMagY))
        DataRow("MAG Z", f2(state.rawMagZ))
        SectionHeader("QUATERNION")
        // Quaternion components get four decimals instead of two.
        DataRow("QUAT W", "%.4f".format(state.rotQuatW))
        DataRow("QUAT X", "%.4f".format(state.rotQuatX))
        DataRow("QUAT Y", "%.4f".format(state.rotQuatY))
        DataRow("QUAT Z", "%.4f".format(state.rotQuatZ))
        SectionHeader("ATTITUDE")
        DataRow("ROLL", f2(state.sensorRoll))
        DataRow("PITCH", f2(state.sensorPitch))
        DataRow("TILT", f2(state.phoneTiltAngle))
        SectionHeader("COMPASS")
        DataRow("MAG HDG", f2(state.magneticHeading))
        DataRow("MAG TURN RATE", f2(state.magneticTurnRate))
        DataRow("COMPASS ERR", yn(state.compassError))
        SectionHeader("BARO")
        DataRow("RAW PRESSURE", f2(state.rawPressureMb))
        // Offset and slope use the same three and five decimals as the Calibrate and Cal Status
        // pages.
        DataRow("BARO OFFSET", "%.3f".format(state.baroOffsetMb))
        DataRow("BARO SLOPE", "%.5f".format(state.baroSlopeMb))
        DataRow("BARO ALT", f2(state.baroAltitude))
        DataRow("BARO VS", f2(state.baroVerticalSpeed))
        SectionHeader("GPS")
        DataRow("GPS SPEED", f2(state.gpsSpeed))
        DataRow("GPS HDG", f2(state.gpsHeading))
        DataRow("GPS ALT", f2(state.gpsAltitude))
        DataRow("GPS TURN RATE", f2(state.gpsTurnRate))
        DataRow("GPS BANK", f2(state.gpsBankAngle))
        DataRow("GPS PITCH", f2(state.gpsPitch))
        DataRow("GPS VS", f2(state.gpsVerticalSpeed))
        DataRow("GPS ACCURACY (m)", f2(state.gpsAccuracyM))
        SectionHeader("SENSORS")
        DataRow("ACCELEROMETER", yn(state.hasAccelerometer))
        DataRow("ROTATION VECTOR", yn(state.hasRotationVector))
        DataRow("PRESSURE", yn(state.hasPressure))
        DataRow("GYROSCOPE", yn(state.hasGyroscope))
        DataRow("MAGNETOMETER", yn(state.hasMagnetometer))
    }
}

// Label on the left, monospace value on the right
@Composable
private fun DataRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge whatever the label length.
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextGray, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        Text(value, color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

// ── Cal status: auto-calibration summary; long press on the body ─────────────
@Composable
fun CalStatusPage(
    state: InstrumentState, baroCalManager: BaroCalManager,
    onLongPress: () -> Unit, onDismiss: () -> Unit
) {
    MenuPageFloating("CAL STATUS", onDismiss) {
        // onClick is empty, so only a long press anywhere on the body does something.
        Column(Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = onLongPress)) {
            // The summary is read when this content composes, so it changes only on recomposition.
            Text(baroCalManager.statusSummary(), color = Color.White, fontSize = 13.sp,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(8.dp))
            DataRow("OFFSET IN USE", "%.3f hPa".format(state.baroOffsetMb))
            DataRow("SLOPE IN USE", "%.5f".format(state.baroSlopeMb))
        }
    }
}

// ── About ────────────────────────────────────────────────────────────────────
@Composable
fun AboutPage(state: InstrumentState, onDismiss: () -> Unit) {
    MenuPageFloating("ABOUT", onDismiss) {
        SectionHeader("Virtual Cockpit")
        // All three lines come from the state, so this page holds no version or date of its own.
        BodyText("Version " + state.appVersion)
        BodyText("Released " + state.copyrightDate)
        BodyText("Beta expires " + state.betaExpiryDate)
    }
}
