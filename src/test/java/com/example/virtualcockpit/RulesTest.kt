/*
 * Checks GpsHandler, SensorHandler, FlightMath and BaroCalManager directly under Robolectric, with
 * no activity. GPS rules are driven by calling onLocationChanged with handmade Locations, sensor
 * rules by events through the shadow SensorManager, and calibration by calling addSample with
 * chosen altitudes, speeds and pressures. Expected values are recomputed here from the same
 * inputs, so each assertion ties an output to its formula rather than to a stored number.
 */
package com.example.virtualcockpit

import android.hardware.Sensor
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// The rules the instruments rest on: GPS derivations, sensor processing, the Kollsman
// inversion and the barometer calibration's gates and regression.
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Defaults to 50 m/s with 4 m accuracy.
     */
    private fun fix(timeMs: Long, bearing: Float, altM: Double, speedMs: Float = 50f) =
        Location(LocationManager.GPS_PROVIDER).apply {
            time = timeMs; this.bearing = bearing; altitude = altM; speed = speedMs; accuracy = 4f
        }

    @Test
    fun gpsTurnRateBankAndVerticalSpeedComeFromSuccessiveFixes() {
        val seen = mutableListOf<Double>()
        // The callback records the altitude in metres of each accepted fix.
        val gps = GpsHandler(locationManager) { _, _, _, altM, _ -> seen += altM }
        gps.onLocationChanged(fix(10_000, 359f, 1000.0))
        // One second after the first fix: the bearing wraps from 359° to 1° and the altitude rises
        // 5 m.
        gps.onLocationChanged(fix(11_000, 1f, 1005.0))
        // 359° -> 1° is a 2°/s right turn, not 358° left
        assertEquals(2.0, gps.turnRate, 1e-9)
        assertEquals(FlightMath.coordinatedBankAngle(gps.speed, 2.0), gps.bankAngle, 1e-9)
        // 5 m in 1 s converted to ft/min, with only 0.3 of it taken from a starting value of zero.
        assertEquals(0.3 * (5 * FlightMath.M_TO_FT * 60), gps.verticalSpeed, 1e-6)
        assertEquals(FlightMath.pitchFromClimb(gps.verticalSpeed, gps.speed), gps.pitch, 1e-9)
        assertEquals(listOf(1000.0, 1005.0), seen)

        // A fix after a gap too long to trust keeps the turn rate
        gps.onLocationChanged(fix(14_000, 90f, 1005.0))
        assertEquals(2.0, gps.turnRate, 1e-9)

        gps.onProviderDisabled(LocationManager.GPS_PROVIDER)
        // Losing the provider clears both availability and enablement.
        assertTrue(!gps.isAvailable && !gps.isEnabled && gps.gpsStatusStr == "DISABLED")
        gps.onProviderEnabled(LocationManager.GPS_PROVIDER)
        assertEquals("NO_FIX", gps.gpsStatusStr)
    }

    @Test
    fun sensorsGiveGLoadsCompassErrorAndBaroAltitude() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR)
        val sensors = SensorHandler(sensorManager).apply { registerSensors() }
        // Phone upright in landscape, pushed sideways: the filtered G settles on the raw one
        repeat(60) { sendSensor(Sensor.TYPE_ACCELEROMETER, 9.81f, 1.962f, 0f) }
        // √(9.81² + 1.962²) / 9.81 ≈ 1.0198 g.
        assertEquals(1.0198f, sensors.totalG, 1e-3f)
        // 1.962 / 9.81 = 0.2, reported with a negative sign.
        assertEquals(-0.2f, sensors.lateralG, 1e-3f)
        assertEquals(90.0, sensors.phoneTiltAngle, 1e-6)
        assertTrue(!sensors.compassError)
        // The phone upright, yawed about the vertical: the turn rate still follows after a pause of over 2 s
        fun yaw(deg: Double) = Math.toRadians(deg / 2).let { h ->
            val c = (cos(h) * 0.70711).toFloat(); val s = (sin(h) * 0.70711).toFloat()
            floatArrayOf(c, s, s, c)
        }
        sendSensor(Sensor.TYPE_ROTATION_VECTOR, *yaw(0.0))
        // A gap of over 2 s, then two readings 300 ms apart with a 10° change.
        Thread.sleep(2100)
        sendSensor(Sensor.TYPE_ROTATION_VECTOR, *yaw(0.0))
        Thread.sleep(300)
        sendSensor(Sensor.TYPE_ROTATION_VECTOR, *yaw(10.0))
        assertTrue(sensors.magneticTurnRate != 0.0)
        // A strong sideways push, 5 against 9 on the other axis, raises the compass-error flag.
        sendSensor(Sensor.TYPE_ACCELEROMETER, 9.0f, 5f, 0f)
        assertTrue(sensors.compassError)

        sensors.setKollsmanPressure(1020f)
        sensors.setBaroOffset(-1.5f)
        sensors.setBaroSlope(1.01f)
        sendSensor(Sensor.TYPE_PRESSURE, 950f)
        assertEquals(950f, sensors.rawPressureMb)
        // 1.01 × 950 - 1.5 = 958.0 hPa corrected, converted to feet against 1020.
        assertEquals(FlightMath.baroAltitudeFt(1.01f * 950f - 1.5f, 1020f), sensors.baroAltitude, 1e-9)
    }

    @Test
    fun kollsmanSettingFromAnAltitudeReadsThatAltitudeBack() {
        // Unit 0 treats 4500 as feet; the setting, read back through baroAltitudeFt at 860 hPa,
        // gives 4500 within 2 ft.
        val setting = FlightMath.kollsmanFromAltitude(4500f, 0, 860f)!!
        assertEquals(4500.0, FlightMath.baroAltitudeFt(860f, setting), 2.0)
        // Unit 1 treats 1000 as metres, so the readback is compared in feet.
        val metres = FlightMath.kollsmanFromAltitude(1000f, 1, 900f)!!
        assertEquals(1000.0 * FlightMath.M_TO_FT, FlightMath.baroAltitudeFt(900f, metres), 2.0)
        // Beyond the model's range there is no setting
        assertNull(FlightMath.kollsmanFromAltitude(50_000f, 1, 900f))
    }

    @Test
    fun calibrationIgnoresFastInaccurateOrImplausibleSamples() {
        val cal = BaroCalManager(app)
        // Rejected for speed: 140 kph.
        cal.addSample(gpsAltFt = 500.0, gpsAccuracyM = 5f, speedKph = 140f, rawPressureMb = 995f, slopeMb = 1f, qnhMb = 1013.25f)
        // Rejected for accuracy: 20 m.
        cal.addSample(gpsAltFt = 500.0, gpsAccuracyM = 20f, speedKph = 40f, rawPressureMb = 995f, slopeMb = 1f, qnhMb = 1013.25f)
        // Rejected as implausible: 800 hPa at 500 ft.
        cal.addSample(gpsAltFt = 500.0, gpsAccuracyM = 5f, speedKph = 40f, rawPressureMb = 800f, slopeMb = 1f, qnhMb = 1013.25f)
        assertEquals(0, cal.getTier1SampleCount())
        // One sample short of a full Tier 1, so no offset exists yet.
        repeat(BaroCalManager.TIER1_SIZE - 1) {
            cal.addSample(gpsAltFt = 500.0, gpsAccuracyM = 5f, speedKph = 40f, rawPressureMb = 995f, slopeMb = 1f, qnhMb = 1013.25f)
        }
        assertNull(cal.getActiveOffsetMb())
    }

    @Test
    fun slopeRegressionRunsOnPointsGatheredOverTwoSessionsAndLocksWhenStable() {
        // The barometer reads corrected = 1.02 x raw + 5 hPa; points climb 21 m apart
        fun BaroCalManager.climb() {
            for (i in 0 until BaroCalManager.SLOPE_TIER1_SIZE) {
                // Points climb 21 m apart from sea level.
                val altM = i * 21.0
                val corrected = 1013.25 * (1 - altM / 44330.0).pow(5.255)
                // Raw pressure is solved back from the corrected ISA value: at i = 0 that is
                // (1013.25 - 5) / 1.02 ≈ 988.5 hPa.
                addSample(gpsAltFt = altM * FlightMath.M_TO_FT, gpsLatDeg = 40.0, gpsAccuracyM = 5f, speedKph = 60f,
                    rawPressureMb = ((corrected - 5) / 1.02).toFloat(), slopeMb = 1f, qnhMb = 1013.25f, nowMs = i * 1000L)
            }
        }
        // Each session is a new manager that loads Tier 2 from preferences before climbing, so the
        // second session sees the first session's points.
        fun session() = BaroCalManager(app).apply { loadSlopeTier2(); climb() }
        // One session's points alone yield no slope.
        assertNull(session().getActiveSlopeMb())
        val second = session()
        assertEquals("Regression", second.getSlopeSource())
        assertEquals(1.02f, second.getActiveSlopeMb()!!, 1e-3f)
        assertTrue(second.statusSummary().contains("source=Regression"))
        // Each further full Slope Tier 1 reruns the regression; three stable ones lock the slope
        second.climb(); second.climb()
        assertEquals("Locked", second.getSlopeSource())
        assertEquals(1.02f, second.getLockedSlopeMb(), 1e-3f)
    }
}
