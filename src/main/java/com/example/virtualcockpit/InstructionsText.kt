/*
 * Builds the step-by-step instructions page with the same helper calls and layout pattern as
 * HelpText: a fixed series of section headers, bullets, body lines and sub-headings emitted top to
 * bottom into the caller's Column. It keeps no state and takes no parameters, so content changes
 * are made only by editing these literal strings, and the call order sets the display order.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object InstructionsText
{
    // Same calling rule as HelpText: a non-operator member extension, reached with
    // InstructionsText and a ColumnScope both in scope as receivers.
    @Composable
    fun ColumnScope.invoke()
    {
        SectionHeader("Getting Started")
        BulletItem("Hold phone in landscape orientation, screen facing you, roughly vertical like an instrument panel")
        BulletItem("Grant location permission when prompted")
        BulletItem("Works best mounted in a vehicle or held steady")
        BulletItem("Compass also works with phone flat on a table or tray")

        SectionHeader("Screen Layout")
        BulletItem("Left column: MENU, speed units (KTS/MPH/KPH), FDR/FILES, MC status")
        BulletItem("Centre: eight instruments in a 4×2 grid")
        BulletItem("Top bar: version number   |   Bottom bar: website")

        // Here the three MC states are written as BodyText lines, while HelpText lists the same
        // three states as BulletItem entries.
        SectionHeader("MC (Master Caution)")
        BodyText("MC ✓ green — GPS fix acquired")
        BodyText("MC ✗ gray — GPS enabled but no fix")
        BodyText("MC yellow — GPS disabled or permission denied")
        BodyText("GPS is used automatically when available. Toggle GPS vs sensor sources by tapping directly on each instrument.")

        SectionHeader("GPS vs Sensor Sources")
        // Each of the three groups below pairs a SubHeader naming the tap target with one bullet
        // per source; adding a group means repeating that SubHeader-plus-bullets pattern.
        BodyText("Three independent groups, each toggled by tapping on the instrument:")
        SubHeader("Turn Coordinator (tap the MAG/GPS box) — also controls Attitude Indicator")
        BulletItem("GPS: turn rate from GPS ground track; bank/pitch from coordinated turn physics")
        BulletItem("MAG: turn rate from magnetic compass; bank/pitch from accelerometer")
        SubHeader("Heading Indicator (tap the MAG/GPS box)")
        BulletItem("GPS: heading from GPS ground track — accurate when moving")
        BulletItem("MAG: heading from magnetic compass")
        SubHeader("Altimeter (tap the Kollsman window)")
        BulletItem("GPS: altitude and VSI from GPS directly")
        BulletItem("QNH/QFE: altitude and VSI from barometer with pressure correction")

        SectionHeader("Speed Units")
        BodyText("Tap KTS, MPH, or KPH on the left column. Selected unit highlights yellow. Airspeed dial label updates immediately.")

        SectionHeader("Altimeter & Kollsman")
        // The cycle order QNH → GPS → QFE given here matches the order in HelpText's altimeter
        // paragraph; both are plain text, so both need updating together.
        BulletItem("Tap Kollsman window (box on dial face) to cycle modes: QNH → GPS → QFE → QNH")
        BulletItem("Tap Kollsman knob (bottom-left of bezel) to open the pressure setting popup")
        BulletItem("QNH and QFE settings are saved between sessions")
        BulletItem("Barometer auto-calibration runs in the background — see MENU → CAL STATUS")

        SectionHeader("Recording Tracks")
        BulletItem("Tap FDR to start — button changes to STOP")
        BulletItem("Tap STOP to finish and save the KML file")
        BulletItem("Tap FILES to open the VirtualCockpit folder — KML files open in Google Earth")
        BulletItem("Recording is crash-safe: data is preserved if the app closes unexpectedly")

        SectionHeader("Compass Tips")
        BulletItem("Works with phone vertical (normal use) or flat on a table")
        BulletItem("ERR in heading box means the phone is tilted beyond a reliable compass range — heading freezes until you return to a valid orientation")
        BulletItem("Near metal or magnets, prefer GPS heading for accuracy")

        // Closing 16 dp gap, identical to the other text pages.
        Spacer(Modifier.height(16.dp))
    }
}
