/*
 * Shows a draggable, non-dismissable overlay for entering an altimeter setting, or, in GPS mode,
 * for reading GPS altitude against barometric altitude. KollsmanPopup derives every size and font
 * from one `unit` value taken from the screen height. It keeps the altitude and barometer entry
 * text in remembered state, and the keypad, SET and STD buttons edit that state through the
 * KollsmanPopup* helpers. Results leave only through the caller's callbacks: onPressureSet, onStd,
 * onUnitToggle and onDismiss.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// Draws the Kollsman altimeter-setting popup: its layout sizing, its state and its panels.
// Helpers used here, declared in KollsmanPopupControls.kt:
//   KollsmanPopupCircleBtn(btnFontSp, btn, dim, dimTxt, label, bg, enabled, fontSp = ..., size = ..., onClick)
//   KollsmanPopupDisplayAlt, KollsmanPopupDisplayBar, KollsmanPopupApplySet,
//   KollsmanPopupClearEntry, KollsmanPopupAppendChar
@Composable
fun KollsmanPopup(
    altimeterMode: Int, qnhPressureMb: Float, qfePressureMb: Float,
    pressureUnit: Int, currentAltitudeFt: Double, correctedPressureMb: Float,
    refElevationFt: Float,
    onPressureSet: (Float) -> Unit, onStd: () -> Unit,
    onUnitToggle: () -> Unit, onDismiss: () -> Unit
) {
    // altimeterMode 0 selects the read-only GPS panel and 2 selects QFE; any other value is
    // treated as QNH, as the title `when` below also does.
    val isGpsMode = altimeterMode == 0
    val isQfe = altimeterMode == 2

    // altAct chooses which display is active: true for the altitude box and false for the
    // barometer box. Tapping a box sets it, and it is passed to the SET, clear and append helpers.
    val altAct = remember { mutableStateOf(true) }
    // QFE starts with "0" in the altitude entry and its flag set; other modes start empty. The
    // LaunchedEffect below applies the same rule again.
    val altTxt = remember { mutableStateOf(if (isQfe) "0" else "") }
    val altSt  = remember { mutableStateOf(isQfe) }
    val barTxt = remember { mutableStateOf("") }
    val barSt  = remember { mutableStateOf(false) }

    // Keyed only on pressureUnit, so it runs once on first composition and again on every unit
    // toggle. It drops text typed in the previous unit so that text is not read in the new one.
    LaunchedEffect(pressureUnit) {
        altTxt.value = ""
        altSt.value = isQfe
        if (isQfe) altTxt.value = "0"
        barTxt.value = ""
        barSt.value = false
    }

    // Sizing example: a 400dp-tall screen gives availH 368, and (368 - 68) / 6.36 ≈ 47.2 sits
    // inside 34..56. An 800dp screen gives about 110, which is clamped to 56. Any screen under
    // about 300dp hits the 240 floor, and the result is then clamped up to 34.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    val availH = (screenHeightDp - 32).coerceAtLeast(240)
    val unit = ((availH - 68) / 6.36).coerceIn(34.0, 56.0)

    val btn = unit.dp
    // At unit 47.2 this gives gap ≈ 5.7dp, xb ≈ 28.3dp, fontDisp ≈ 24.5sp, fontLbl ≈ 13.2sp and
    // fontBtn ≈ 17sp. The fonts are clamped separately, so they stop scaling before the buttons
    // do.
    val gap = (unit * 0.12).coerceAtLeast(4.0).dp
    val xb  = (unit * 0.60).dp
    val fontDisp = (unit * 0.52).coerceIn(15.0, 28.0).sp
    val fontLbl  = (unit * 0.28).coerceIn(9.0, 14.0).sp
    val fontBtn  = (unit * 0.36).coerceIn(12.0, 20.0).sp
    val fontX    = (unit * 0.36).coerceIn(12.0, 18.0).sp

    // Wide enough for six monospace digits plus padding
    val dispW = (0.52 * unit * 0.62 * 6 + 16).dp
    // dispW works out to 1.93·unit + 16dp, about 107dp at unit 47.2. It uses the unclamped
    // 0.52·unit, so above unit ≈ 53.8 the box grows while fontDisp stays at 28sp.
    val dispH = btn

    // btnDim and btnDimTxt are handed to every KollsmanPopupCircleBtn call, but every call here
    // passes enabled = true.
    val btnOff = Color(0xFF444444)
    val btnDim = Color(0xFF282828)
    val btnDimTxt = Color(0xFF555555)
    val unitsBg = Color(0xFF2255AA)
    val setBg = Color(0xFFCC6600)
    val stdBg = Color(0xFF00AACC)
    val clearBg = Color(0xFF662222)
    val decBg = Color(0xFF226622)
    val xBg = Color(0xFFCCCCCC)

    val selectedBorder = Color.Yellow
    val unselectedBorder = Color.White

    // The screen and panel sizes are converted to pixels because the drag offsets are kept in
    // pixels. The panel width is a fixed 320dp estimate, not a measured size.
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val screenWidthPx = with(density) { screenWidthDp.dp.roundToPx() }
    val screenHeightPx = with(density) { screenHeightDp.dp.roundToPx() }
    val panelEstimatedWidthPx = with(density) { 320.dp.roundToPx() }
    // The height estimate is about seven button rows plus 70dp of chrome. At unit 47.2 that is
    // about 400dp.
    val panelEstimatedHeightPx = with(density) { (7 * unit + 70).dp.roundToPx() }

    // The start position is 20dp by 80dp from the top-left. It is remembered without keys, so a
    // drag position survives recomposition and is only truncated to Int when passed as the Popup
    // offset.
    val offsetX = remember { mutableStateOf(with(density) { 20.dp.roundToPx().toFloat() }) }
    val offsetY = remember { mutableStateOf(with(density) { 80.dp.roundToPx().toFloat() }) }

    // Back-press and outside-click dismissal are both off and the popup is not focusable. Inside
    // this popup, only the ✕ box calls onDismiss, and touches outside the panel are not consumed
    // by it.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(offsetX.value.toInt(), offsetY.value.toInt()),
        properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // IntrinsicSize.Min makes the column as wide as its widest content row. The title bar's
        // fillMaxWidth then matches the panels instead of stretching to the popup's maximum.
        Column(
            modifier = Modifier.width(IntrinsicSize.Min).background(Color(0xFF1A1A1A), RoundedCornerShape(12.dp))
                .border(2.dp, Color(0xFF555555), RoundedCornerShape(12.dp))
        ) {
            val titleText = when (altimeterMode) {
                0 -> "GPS ALTITUDE"
                2 -> "QFE SETTING"
                else -> "QNH SETTING"
            }
            // Title bar doubles as the drag handle for moving the popup
            Box(modifier = Modifier.fillMaxWidth()
                .background(Color(0xFF2A2A2A), RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .pointerInput(Unit, remember(screenWidthPx, panelEstimatedWidthPx, screenHeightPx, panelEstimatedHeightPx) {
                    // The handler is rebuilt only when a screen or panel bound changes. It
                    // receives the offset states so dragging the title bar can write new positions
                    // back into offsetX and offsetY.
                    KollsmanPopupDragHandler(screenWidthPx, panelEstimatedWidthPx, screenHeightPx,
                        panelEstimatedHeightPx, offsetX, offsetY)
                })
                .padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(titleText, color = Color.White, fontSize = fontLbl, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterStart))
                // A circle of size xb (0.6 × unit) holding the close glyph. Its click is the
                // popup's only route to onDismiss.
                Box(modifier = Modifier.align(Alignment.CenterEnd).size(xb).background(xBg, CircleShape).clickable { onDismiss() }, contentAlignment = Alignment.Center) {
                    Text("\u2715", color = Color.DarkGray, fontSize = fontX, fontWeight = FontWeight.Bold)
                }
            }

            // The GPS branch shows two read-only displays and a unit toggle, with no keypad, SET
            // or STD buttons.
            if (isGpsMode) {
                val baroAltitudeFt = FlightMath.baroAltitudeFt(correctedPressureMb, qnhPressureMb)
                // A positive error means GPS reads higher than the barometric value. For example,
                // 5,000ft GPS against 4,950ft baro gives +50.
                val gpsErrorFt = currentAltitudeFt - baroAltitudeFt
                Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (pressureUnit == 0) "GPS ALT (ft)" else "GPS ALT (m)",
                                color = Color.White, fontSize = fontLbl)
                            Spacer(Modifier.height(4.dp))
                            Box(modifier = Modifier.size(dispW, dispH).background(Color.Black, RoundedCornerShape(6.dp))
                                .border(1.5.dp, Color.White, RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center) {
                                // Feet use "%,.0f" with thousands grouping, so 12345.6 shows as
                                // "12,346". Metres divide by FlightMath.M_TO_FT and keep one
                                // decimal.
                                val altText = if (pressureUnit == 0) {
                                    String.format("%,.0f", currentAltitudeFt)
                                } else {
                                    String.format("%.1f", currentAltitudeFt / FlightMath.M_TO_FT)
                                }
                                Text(altText, color = Color.Green, fontSize = fontDisp,
                                    fontFamily = FontFamily.Monospace, maxLines = 1)
                            }
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (pressureUnit == 0) "GPS ERROR (ft)" else "GPS ERROR (m)",
                                color = Color.White, fontSize = fontLbl)
                            Spacer(Modifier.height(4.dp))
                            Box(modifier = Modifier.size(dispW, dispH).background(Color.Black, RoundedCornerShape(6.dp))
                                .border(1.5.dp, Color.White, RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center) {
                                // Negative values already carry "-" from String.format, so "+" is
                                // added only for zero and above. For example, -3.4 shows as "-3"
                                // and 0.2 shows as "+0".
                                val shownError = if (pressureUnit == 0) gpsErrorFt else gpsErrorFt / FlightMath.M_TO_FT
                                val sign = if (shownError >= 0.0) "+" else ""
                                Text(sign + String.format("%.0f", shownError), color = Color.Yellow,
                                    fontSize = fontDisp, fontFamily = FontFamily.Monospace, maxLines = 1)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        KollsmanPopupCircleBtn(fontBtn, btn, btnDim, btnDimTxt,
                            if (pressureUnit == 0) "inHg" else "hPa", unitsBg, true, onClick = onUnitToggle)
                    }
                }
            } else {
                // The QNH/QFE branch has two selectable displays, an ACTION/STANDARD column on the
                // left and a 4×3 keypad on the right.
                Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (pressureUnit == 0) "ALTITUDE (ft)" else "ALTITUDE (m)",
                                color = if (altAct.value) Color.White else Color(0xFF888888), fontSize = fontLbl)
                            Spacer(Modifier.height(4.dp))
                            // The active box gets a yellow border and the other a white one, and
                            // its label stays white while the other's turns grey. Both follow
                            // altAct.
                            Box(modifier = Modifier.size(dispW, dispH).background(Color.Black, RoundedCornerShape(6.dp))
                                .border(2.dp, if (altAct.value) selectedBorder else unselectedBorder, RoundedCornerShape(6.dp))
                                .clickable { altAct.value = true },
                                contentAlignment = Alignment.Center) {
                                // The altitude display text comes from KollsmanPopupDisplayAlt,
                                // using the entry state, corrected pressure, QNH and unit.
                                Text(KollsmanPopupDisplayAlt(altSt, altTxt, correctedPressureMb, qnhPressureMb, pressureUnit),
                                    color = Color.Green, fontSize = fontDisp, fontFamily = FontFamily.Monospace, maxLines = 1)
                            }
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (pressureUnit == 0) "BAROMETER (inHg)" else "BAROMETER (hPa)",
                                color = if (!altAct.value) Color.White else Color(0xFF888888), fontSize = fontLbl)
                            Spacer(Modifier.height(4.dp))
                            Box(modifier = Modifier.size(dispW, dispH).background(Color.Black, RoundedCornerShape(6.dp))
                                .border(2.dp, if (!altAct.value) selectedBorder else unselectedBorder, RoundedCornerShape(6.dp))
                                .clickable { altAct.value = false },
                                contentAlignment = Alignment.Center) {
                                // The barometer display uses refElevationFt instead of the QNH
                                // value used by the altitude display.
                                Text(KollsmanPopupDisplayBar(barSt, barTxt, refElevationFt, correctedPressureMb, pressureUnit),
                                    color = Color.Green, fontSize = fontDisp, fontFamily = FontFamily.Monospace, maxLines = 1)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The action column and the keypad are spaced twice as far apart as the
                    // buttons inside each group.
                    Row(horizontalArrangement = Arrangement.spacedBy(gap * 2)) {
                        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                            Text("ACTION", color = Color.White, fontSize = fontLbl)
                            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                // SET passes the full entry state and onPressureSet to
                                // KollsmanPopupApplySet, so it can read either entry and reset the
                                // fields.
                                KollsmanPopupCircleBtn(fontBtn, btn, btnDim, btnDimTxt, "SET", setBg, true, onClick = {
                                    KollsmanPopupApplySet(isGpsMode, pressureUnit, correctedPressureMb, onPressureSet,
                                        altAct, altSt, altTxt, barTxt, barSt)
                                })
                                KollsmanPopupCircleBtn(fontBtn, btn, btnDim, btnDimTxt,
                                    if (pressureUnit == 0) "inHg" else "hPa", unitsBg, true, onClick = onUnitToggle)
                            }
                            Spacer(Modifier.height(gap))
                            // STD is not offered in QFE mode.
                            if (!isQfe) {
                                Text("STANDARD", color = Color.White, fontSize = fontLbl)
                                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                    // After onStd, both entries and both flags are cleared. altSt
                                    // goes to false here, unlike the unit-change reset, which
                                    // restores it to isQfe.
                                    KollsmanPopupCircleBtn(fontBtn, btn, btnDim, btnDimTxt, "STD", stdBg, true, onClick = {
                                        onStd()
                                        barTxt.value = ""
                                        barSt.value = false
                                        altTxt.value = ""
                                        altSt.value = false
                                    })
                                    // The spacer fills the second button slot so this row is as
                                    // wide as the two-button ACTION row above.
                                    Spacer(Modifier.size(btn))
                                }
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                            // Twelve keys in four rows. "C" clears the active entry, and "." and
                            // the digits are appended. Only "C" and "." get their own colours.
                            for (keyRow in listOf(
                                listOf("1", "2", "3"),
                                listOf("4", "5", "6"),
                                listOf("7", "8", "9"),
                                listOf("C", "0", ".")
                            )) {
                                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                    for (key in keyRow) {
                                        val keyBg = when (key) {
                                            "C" -> clearBg
                                            "." -> decBg
                                            else -> btnOff
                                        }
                                        // Each lambda captures its own key from the loop. The same
                                        // state objects go to both helpers, so clearing and
                                        // appending act on the state the displays read.
                                        KollsmanPopupCircleBtn(fontBtn, btn, btnDim, btnDimTxt, key, keyBg, true, onClick = {
                                            if (key == "C") {
                                                KollsmanPopupClearEntry(isGpsMode, altAct, altTxt, altSt, barTxt, barSt)
                                            } else {
                                                KollsmanPopupAppendChar(isGpsMode, altAct, altSt, altTxt, barSt, barTxt, key)
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
