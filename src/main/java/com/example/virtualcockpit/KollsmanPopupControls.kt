package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

// ─── Kollsman Pressure Popup ───────────────────────────────────────────────────

// Round button, used only by KollsmanPopup
@Composable
internal fun KollsmanPopupCircleBtn(
    btnFontSp: TextUnit,
    btn: Dp, dim: Color, dimTxt: Color,
    label: String, bg: Color,
    enabled: Boolean = true,
    fontSp: TextUnit = btnFontSp,
    size: Dp = btn,
    onClick: () -> Unit
) {
    Box(
        Modifier.size(size)
            .background(if (enabled) bg else dim, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, fontSize = fontSp, fontWeight = FontWeight.Bold,
            color = if (enabled) Color.White else dimTxt, maxLines = 1)
    }
}

// ── Kollsman popup: state helpers ─────────────────────────────────────────────
// Read and write the popup's remembered entry state.
private fun readAltActive(altActiveState: MutableState<Boolean>) = altActiveState.value
private fun writeAltActive(altActiveState: MutableState<Boolean>, v: Boolean) { altActiveState.value = v }
private fun readAltText(altTextState: MutableState<String>) = altTextState.value
private fun writeAltText(altTextState: MutableState<String>, v: String) { altTextState.value = v }
private fun readAltStarted(altStartedState: MutableState<Boolean>) = altStartedState.value
private fun writeAltStarted(altStartedState: MutableState<Boolean>, v: Boolean) { altStartedState.value = v }
private fun readBarText(barTextState: MutableState<String>) = barTextState.value
private fun writeBarText(barTextState: MutableState<String>, v: String) { barTextState.value = v }
private fun readBarStarted(barStartedState: MutableState<Boolean>) = barStartedState.value
private fun writeBarStarted(barStartedState: MutableState<Boolean>, v: Boolean) { barStartedState.value = v }

private fun formatAltDefault(correctedPressureMb: Float, qnhPressureMb: Float, pressureUnit: Int): String {
    val ft = FlightMath.baroAltitudeFt(correctedPressureMb, qnhPressureMb)
    return if (pressureUnit == 0) "%,.0f".format(ft) else "%.1f".format(ft / 3.28084)
}

private fun formatBarDefault(refElevationFt: Float, correctedPressureMb: Float, pressureUnit: Int): String {
    if (refElevationFt.isNaN()) return "---"
    val mb = FlightMath.kollsmanFromAltitude(refElevationFt, 0, correctedPressureMb)
        ?: return "---"
    return if (pressureUnit == 0) "%.2f".format(mb / 33.8639f) else "%.1f".format(mb)
}

internal fun KollsmanPopupDisplayAlt(
    altStartedState: MutableState<Boolean>, altTextState: MutableState<String>,
    correctedPressureMb: Float, qnhPressureMb: Float, pressureUnit: Int
): String = when {
    readAltStarted(altStartedState) -> readAltText(altTextState).ifEmpty { "0" }
    else -> formatAltDefault(correctedPressureMb, qnhPressureMb, pressureUnit)
}

internal fun KollsmanPopupDisplayBar(
    barStartedState: MutableState<Boolean>, barTextState: MutableState<String>,
    refElevationFt: Float, correctedPressureMb: Float, pressureUnit: Int
): String = when {
    readBarStarted(barStartedState) -> readBarText(barTextState).ifEmpty { "0" }
    else -> formatBarDefault(refElevationFt, correctedPressureMb, pressureUnit)
}

internal fun KollsmanPopupAppendChar(
    isGpsMode: Boolean,
    altActiveState: MutableState<Boolean>, altStartedState: MutableState<Boolean>,
    altTextState: MutableState<String>,
    barStartedState: MutableState<Boolean>, barTextState: MutableState<String>, ch: String
) {
    if (isGpsMode) return
    if (readAltActive(altActiveState)) {
        if (!readAltStarted(altStartedState)) {
            writeAltText(altTextState, ch); writeAltStarted(altStartedState, true)
        } else {
            if (ch == "." && readAltText(altTextState).contains(".")) return
            if (readAltText(altTextState).length < 7) writeAltText(altTextState, readAltText(altTextState) + ch)
        }
    } else {
        if (!readBarStarted(barStartedState)) {
            writeBarText(barTextState, ch); writeBarStarted(barStartedState, true)
        } else {
            if (ch == "." && readBarText(barTextState).contains(".")) return
            if (readBarText(barTextState).length < 6) writeBarText(barTextState, readBarText(barTextState) + ch)
        }
    }
}

internal fun KollsmanPopupClearEntry(
    isGpsMode: Boolean,
    altActiveState: MutableState<Boolean>,
    altTextState: MutableState<String>, altStartedState: MutableState<Boolean>,
    barTextState: MutableState<String>, barStartedState: MutableState<Boolean>
) {
    if (isGpsMode) return
    if (readAltActive(altActiveState)) { writeAltText(altTextState, ""); writeAltStarted(altStartedState, false) }
    else { writeBarText(barTextState, ""); writeBarStarted(barStartedState, false) }
}

internal fun KollsmanPopupApplySet(
    isGpsMode: Boolean, pressureUnit: Int,
    correctedPressureMb: Float,
    onPressureSet: (Float) -> Unit,
    altActiveState: MutableState<Boolean>, altStartedState: MutableState<Boolean>,
    altTextState: MutableState<String>,
    barTextState: MutableState<String>, barStartedState: MutableState<Boolean>
) {
    if (isGpsMode) return
    if (readAltActive(altActiveState)) {
        if (!readAltStarted(altStartedState)) return
        val altVal = readAltText(altTextState).toFloatOrNull() ?: return
        val kollsmanMb = FlightMath.kollsmanFromAltitude(altVal, pressureUnit, correctedPressureMb) ?: return
        onPressureSet(kollsmanMb)
        writeAltText(altTextState, ""); writeAltStarted(altStartedState, false)
        writeBarText(barTextState, ""); writeBarStarted(barStartedState, false)
    } else {
        if (!readBarStarted(barStartedState)) return
        val gaugeVal = readBarText(barTextState).toFloatOrNull() ?: return
        val mb = if (pressureUnit == 0) (gaugeVal.coerceIn(28.1f, 30.99f) * 33.8639f)
                 else gaugeVal.coerceIn(946f, 1050f)
        onPressureSet(mb)
        writeBarText(barTextState, ""); writeBarStarted(barStartedState, false)
        writeAltText(altTextState, ""); writeAltStarted(altStartedState, false)
    }
}

private fun readOffsetX(offsetXState: MutableState<Float>) = offsetXState.value
private fun writeOffsetX(offsetXState: MutableState<Float>, v: Float) { offsetXState.value = v }
private fun readOffsetY(offsetYState: MutableState<Float>) = offsetYState.value
private fun writeOffsetY(offsetYState: MutableState<Float>, v: Float) { offsetYState.value = v }
