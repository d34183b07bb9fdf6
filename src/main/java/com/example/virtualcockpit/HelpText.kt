/*
 * Builds the in-app help page as a fixed sequence of section headers, sub-headings, paragraphs and
 * bullet points, written into whatever Column the caller supplies. All text is literal strings
 * passed to SectionHeader, SubHeader, BodyText and BulletItem, so the order of the calls below is
 * the order on screen. The Spacer calls add the only extra vertical gaps between groups. The
 * object holds no state, so each composition emits the same content.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HelpText
{
    // Declared as a member extension on ColumnScope without the operator modifier, so it is called
    // by name with both HelpText and a ColumnScope in scope as receivers, for example
    // with(HelpText) { invoke() } inside a Column's content lambda; it cannot be called as
    // HelpText().
    @Composable
    fun ColumnScope.invoke()
    {
        // Speeds, thresholds and scales quoted in these strings (200 knots, 5 knots, ±2,000 FPM)
        // are literals rather than values read from any constant, so they must be edited here by
        // hand if the instruments change.
        SectionHeader("Airspeed Indicator (top left)")
        BodyText("Displays GPS ground speed. Tap the speed unit buttons on the left column to switch between KTS, MPH, and KPH. Reads zero when GPS is unavailable. Scale: 0–200 knots.")

        SectionHeader("Attitude Indicator (top centre-left)")
        BodyText("Shows bank and pitch relative to the horizon. Blue = sky, brown = ground. At speeds above 5 knots, bank is derived from GPS turn rate using coordinated turn physics. Below 5 knots, bank and pitch come from the accelerometer. The yellow bar is the miniature aircraft reference.")

        SectionHeader("Altimeter (top centre-right)")
        BodyText("Three-needle altimeter: thin triangle = 10,000 ft, thick short = 1,000 ft, long = 100 ft. Tap the Kollsman window to cycle modes: QNH → GPS → QFE. Tap the Kollsman knob (bottom-left of bezel) to open the pressure setting popup.")
        // The 6 dp gap separates the altimeter's general paragraph from its three mode
        // sub-sections, and the 4 dp gaps that follow keep those sub-sections closer to each other
        // than to the next section header.
        Spacer(Modifier.height(6.dp))
        SubHeader("QNH mode")
        BodyText("Barometric altitude referenced to sea level. Enter a known altitude or barometer setting and press SET. STD resets to 29.92 inHg / 1013.3 hPa.")
        Spacer(Modifier.height(4.dp))
        SubHeader("QFE mode")
        BodyText("Barometric altitude referenced to field elevation. Opens with altitude = 0. Press SET to zero the altimeter at your current location.")
        Spacer(Modifier.height(4.dp))
        SubHeader("GPS mode")
        BodyText("Displays GPS altitude directly. The popup shows live GPS altitude and GPS error (difference between GPS and barometric altitude). Read-only — no settings to change.")

        SectionHeader("G-Meter (top right)")
        BodyText("Displays total acceleration. 1G (normal gravity) is at the 9 o’clock position. Scale: −1G to +3G. Derived from the accelerometer.")

        SectionHeader("Turn Coordinator (bottom left)")
        BodyText("The miniature airplane tilts with turn rate. Wings aligned with L/R marks = standard rate turn (3°/sec = 360° in 2 minutes). The ball shows slip/skid from lateral acceleration. Tap the source box to toggle between MAG and GPS turn rate (GPS only available when GPS has a fix).")

        SectionHeader("Heading Indicator (bottom centre-left)")
        BodyText("Rotating compass card with a fixed yellow lubber line at top. Tap the source box to toggle between MAG and GPS heading. GPS heading requires a fix and speed above 5 knots; below that, the box shows AUTO and heading falls back to the magnetometer. ERR appears when the phone tilt is outside the valid range for compass reading.")
        Spacer(Modifier.height(4.dp))
        SubHeader("Mounting tip")
        BodyText("The dual compass algorithm works with the phone vertical (instrument panel position) or flat (tray/table). Avoid angles in between.")

        SectionHeader("Vertical Speed Indicator (bottom centre-right)")
        BodyText("Displays climb/descent rate in feet per minute. Zero is at 9 o’clock. Scale: ±2,000 FPM. Primary source is GPS altitude change rate. Falls back to barometric pressure change rate (with heavier filtering) when GPS is unavailable.")

        SectionHeader("Clock (bottom right)")
        BodyText("12-hour analog clock. The timezone box shows your local timezone abbreviation. AM/PM text is green when synchronized to network time, red when using local device time only.")

        SectionHeader("MC — Master Caution (left column)")
        // These three MC bullets carry the same colours and symbols as the MC lines in
        // InstructionsText, so keep both pages in step when the status wording changes.
        BulletItem("Green \"MC ✓\" — GPS fix acquired, position data active")
        BulletItem("Gray \"MC ✗\" — GPS enabled but no fix yet (searching)")
        BulletItem("Yellow \"MC\" — GPS disabled (device location off or permission denied)")

        SectionHeader("Recording (left column)")
        BodyText("FDR starts KML track recording. Button turns red and shows STOP while recording. FILES opens the VirtualCockpit folder where recordings are saved.")

        SectionHeader("Calibration (Menu → CAL STATUS)")
        BodyText("Barometer auto-calibration runs silently in the background whenever VC is running with GPS. The CAL STATUS page shows current calibration state. No manual entry is required for normal use.")

        // A 16 dp trailing gap after the last section; the same closing spacer ends
        // InstructionsText and TheoryText.
        Spacer(Modifier.height(16.dp))
    }
}
