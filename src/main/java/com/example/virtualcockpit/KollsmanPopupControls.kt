/*
 * Holds the keypad logic and round button for a popup that sets the Kollsman pressure, either from
 * a typed altitude or from a typed gauge pressure. Two entry buffers, alt and bar, each made of a
 * text state plus a "started" flag, are shared by these helpers, and altActiveState chooses which
 * buffer takes keys, clears and applies. The display functions show the typed text once started,
 * otherwise a value computed from the current corrected pressure. ApplySet converts the active
 * entry to millibars, hands it to onPressureSet and resets both buffers, and the append, clear and
 * apply helpers do nothing in GPS mode.
 */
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
    // When disabled, the button swaps bg for dim and the label for dimTxt, and the click is turned
    // off; fontSp and size fall back to btnFontSp and btn.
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

private fun formatAltDefault(correctedPressureMb: Float, qnhPressureMb: Float, pressureUnit: Int): String {
    val ft = FlightMath.baroAltitudeFt(correctedPressureMb, qnhPressureMb)
    // pressureUnit 0 shows feet with grouping separators; any other value converts to metres with
    // one decimal.
    return if (pressureUnit == 0) "%,.0f".format(ft) else "%.1f".format(ft / FlightMath.M_TO_FT)
}

private fun formatBarDefault(refElevationFt: Float, correctedPressureMb: Float, pressureUnit: Int): String {
    // A NaN elevation, or a null result from kollsmanFromAltitude, shows "---". Unit 0 is passed
    // so the elevation is read as feet.
    if (refElevationFt.isNaN()) return "---"
    val mb = FlightMath.kollsmanFromAltitude(refElevationFt, 0, correctedPressureMb)
        ?: return "---"
    return if (pressureUnit == 0) "%.2f".format(mb / FlightMath.INHG_TO_HPA) else "%.1f".format(mb)
}

internal fun KollsmanPopupDisplayAlt(
    altStartedState: MutableState<Boolean>, altTextState: MutableState<String>,
    correctedPressureMb: Float, qnhPressureMb: Float, pressureUnit: Int
): String = when {
    // A started but empty entry shows "0" instead of a blank field.
    altStartedState.value -> altTextState.value.ifEmpty { "0" }
    else -> formatAltDefault(correctedPressureMb, qnhPressureMb, pressureUnit)
}

internal fun KollsmanPopupDisplayBar(
    barStartedState: MutableState<Boolean>, barTextState: MutableState<String>,
    refElevationFt: Float, correctedPressureMb: Float, pressureUnit: Int
): String = when {
    barStartedState.value -> barTextState.value.ifEmpty { "0" }
    else -> formatBarDefault(refElevationFt, correctedPressureMb, pressureUnit)
}

internal fun KollsmanPopupAppendChar(
    isGpsMode: Boolean,
    altActiveState: MutableState<Boolean>, altStartedState: MutableState<Boolean>,
    altTextState: MutableState<String>,
    barStartedState: MutableState<Boolean>, barTextState: MutableState<String>, ch: String
) {
    if (isGpsMode) return
    if (altActiveState.value) {
        // The first key replaces the computed default shown on screen instead of appending to it.
        if (!altStartedState.value) {
            altTextState.value = ch; altStartedState.value = true
        } else {
            // A second decimal point is ignored, and the altitude is capped at 7 characters (bar
            // at 6), so with "1013.2" in bar further keys are dropped.
            if (ch == "." && altTextState.value.contains(".")) return
            if (altTextState.value.length < 7) altTextState.value += ch
        }
    } else {
        if (!barStartedState.value) {
            barTextState.value = ch; barStartedState.value = true
        } else {
            if (ch == "." && barTextState.value.contains(".")) return
            if (barTextState.value.length < 6) barTextState.value += ch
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
    // Resetting the started flag makes the display fall back to the computed default.
    if (altActiveState.value) { altTextState.value = ""; altStartedState.value = false }
    else { barTextState.value = ""; barStartedState.value = false }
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
    if (altActiveState.value) {
        // Without typed input nothing is applied, and text that does not parse, such as ".", stays
        // in place for editing.
        if (!altStartedState.value) return
        val altVal = altTextState.value.toFloatOrNull() ?: return
        val kollsmanMb = FlightMath.kollsmanFromAltitude(altVal, pressureUnit, correctedPressureMb) ?: return
        onPressureSet(kollsmanMb)
        // Both buffers are reset so neither keeps stale input after a set.
        altTextState.value = ""; altStartedState.value = false
        barTextState.value = ""; barStartedState.value = false
    } else {
        if (!barStartedState.value) return
        val gaugeVal = barTextState.value.toFloatOrNull() ?: return
        // The value is clamped before use: with unit 0, 31.5 becomes 30.99 inHg and is then
        // converted, and in mb, 900 becomes 946.
        val mb = if (pressureUnit == 0) FlightMath.inhgToHpa(gaugeVal.coerceIn(28.1f, 30.99f))
                 else gaugeVal.coerceIn(946f, 1050f)
        onPressureSet(mb)
        barTextState.value = ""; barStartedState.value = false
        altTextState.value = ""; altStartedState.value = false
    }
}
