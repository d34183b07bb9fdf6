/*
 * Builds the background-theory page, comparing each instrument of the basic six with the sources
 * the app describes, then covering the G-meter and the clock. Like the other text pages, it is a
 * stateless object whose composable writes literal SectionHeader, SubHeader, BodyText and
 * BulletItem calls into the caller's Column, top to bottom. Unlike them, it places no Spacer
 * between items; the only gap is the trailing one.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object TheoryText
{
    // Called by name as a ColumnScope member extension, like the other pages; nothing here reads
    // preferences or sensor values, so the content is the same on every composition.
    @Composable
    fun ColumnScope.invoke()
    {
        // The six instruments appear as SubHeader entries under this one SectionHeader, while the
        // G-meter and the clock each get their own SectionHeader further down.
        SectionHeader("The Basic 6-Pack")
        BodyText("The \"six-pack\" is the standard set of six flight instruments found in almost every light aircraft. Virtual Cockpit implements all six.")
        SubHeader("Airspeed Indicator")
        BodyText("A real ASI measures the difference between ram air (pitot) pressure and static pressure — the difference reflects speed through the air. Virtual Cockpit uses GPS ground speed instead, which is close to airspeed in calm conditions but does not account for wind. Scale: 0–200 knots.")

        SubHeader("Attitude Indicator (Artificial Horizon)")
        BodyText("A real AI uses a gyroscope to maintain a stable reference regardless of aircraft motion. Virtual Cockpit uses two sources:")
        BulletItem("Sensor mode: accelerometer measures the direction of gravity relative to the phone — actual tilt, pitch and roll")
        BulletItem("GPS mode: bank angle computed from turn rate and speed using coordinated turn physics; pitch derived from climb rate")
        BodyText("Blue = sky. Brown = ground. The yellow aircraft symbol is fixed; the horizon moves beneath it.")

        SubHeader("Altimeter")
        BodyText("An aneroid barometer — measures air pressure and converts it to altitude using the International Standard Atmosphere model. Pressure decreases ~1 hPa per 30 ft near sea level. The Kollsman window sets local sea-level pressure (QNH) so the altimeter reads altitude above sea level. Virtual Cockpit uses the phone's barometric sensor the same way.")
        // These needle descriptions repeat those in HelpText's altimeter section in different
        // words, so a change to how the needles look needs both strings revised.
        BodyText("Three needles: long thin = 100s ft, short wide = 1,000s ft, long triangle = 10,000s ft.")

        SubHeader("Turn Coordinator")
        BodyText("A real TC uses a gyroscope that precesses in response to yaw rate. The miniature aircraft tilts to show turn rate, not bank angle. Wings on the L or R mark = standard rate turn = 3°/sec = full circle in 2 minutes.")
        BodyText("The inclinometer ball shows slip/skid — centred means coordinated. Virtual Cockpit derives turn rate from GPS ground track change (GPS mode) or magnetic heading derivative (MAG mode).")

        SubHeader("Heading Indicator")
        BodyText("A real DG uses a gyroscope to maintain a stable heading reference, free from the oscillation and turning errors of a magnetic compass. It needs periodic realignment to the compass. Virtual Cockpit uses the magnetic compass directly (no drift, but subject to magnetic interference) or GPS ground track when moving.")

        SubHeader("Vertical Speed Indicator")
        BodyText("Measures the rate of change of static pressure via a calibrated leak — the pressure differential is proportional to climb or descent rate. Real VSIs have a 6–9 second lag. Virtual Cockpit uses GPS altitude rate of change (GPS mode) or barometric pressure rate (baro mode). Scale: ±2,000 feet per minute.")

        SectionHeader("G-Meter")
        // The 2G figure follows from load factor = 1 / cos(bank): cos 60° = 0.5, so 1 / 0.5 = 2.
        BodyText("G-force measures acceleration relative to free fall. At rest you feel 1G. In a level 60° banked turn, load factor doubles to 2G. Negative G occurs in pushovers.")
        BodyText("Virtual Cockpit reads the phone's accelerometer, which measures all non-gravitational forces on the device. Holding still = 1G. Braking, cornering, or accelerating changes the reading.")
        // A −1G to +3G range with ticks every 0.5G gives (3 − (−1)) / 0.5 = 8 intervals, so the
        // text describes nine tick marks.
        BodyText("Scale: -1G to +3G, with 1G at the 9 o'clock position. Tick marks every 0.5G.")

        SectionHeader("Clock")
        BodyText("Shows local time from the device's system clock. The AM/PM indicator shows network sync status:")
        BulletItem("Green — synchronised with a network time server")
        BulletItem("Red — using the device's internal clock only, which may have drifted")
        BodyText("The timezone abbreviation comes from the device's timezone setting (e.g. MDT, EST, PST).")
        // The dead-reckoning formula in a worked case: at 120 knots for 30 minutes, 120 × 0.5 = 60
        // nautical miles.
        BodyText("In real aircraft, the clock is used for timing approaches, fuel management, and dead reckoning navigation (time × speed = distance).")

        Spacer(Modifier.height(16.dp))
    }
}
