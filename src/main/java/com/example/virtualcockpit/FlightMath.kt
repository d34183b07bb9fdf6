package com.example.virtualcockpit

import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

// =====================================================================================
// FLIGHT MATH — All shared conversion, filtering, and physics calculations
// =====================================================================================

object FlightMath {

    // ---- UNIT CONVERSIONS ----
    // Phone sensors and GPS speed use m/s natively (SI). Aviation instruments
    // use knots, feet, inHg, etc. These functions bridge the gap
    // so every caller uses the exact same conversion constants.

    // Speed: GPS hardware reports m/s, instruments use knots
    fun msToKnots(ms: Double): Double = ms * 1.94384
    fun knotsToMs(kts: Double): Double = kts * 0.514444

    // Altitude: GPS reports meters, EFIS displays feet
    fun metersToFeet(m: Double): Double = m * 3.28084
    fun feetToMeters(ft: Double): Double = ft * 0.3048

    // Speed in knots → feet per minute
    // 6076.115 ft/nm ÷ 60 min/hr ≈ 101.269 ft/min per knot
    fun knotsToFpm(kts: Double): Double = kts * 101.269

    // Pressure: hPa ↔ inHg (Kollsman setting)
    fun hpaToInhg(hpa: Float): Float = hpa * 0.02953f
    /**
     * 1013.25 hPa × 0.02953 gives 29.92 inHg.
     */
    fun inhgToHpa(inhg: Float): Float = inhg * 33.8639f

    // Angle conversions
    fun toRadians(deg: Double): Double = deg * (Math.PI / 180.0)
    fun toDegrees(rad: Double): Double = rad * (180.0 / Math.PI)

    // ---- FLIGHT DYNAMICS ----
    // These convert between sensor readings and aerodynamic quantities.

    // Coordinated bank angle: in a steady-state turn (level flight, no slip/skid),
    // bank = arctan(TAS × turnRate / g). This is the ideal bank the pilot should hold.
    fun coordinatedBankAngle(speedKts: Double, turnRateDeg: Double): Double {
        val speedMps = knotsToMs(speedKts)
        val omegaRad = toRadians(turnRateDeg)
        // At 100 kts (51.44 m/s) and 3 deg/s (0.05236 rad/s), 51.44 × 0.05236 / 9.81 = 0.2745, and
        // atan gives about 15.4° of bank.
        return toDegrees(atan(speedMps * omegaRad / GRAVITY))
    }

    // GPS-based pitch: uses the speed-triangle relationship between vertical speed
    // and ground speed to compute pitch angle: pitch = arcsin(VS / speedFpm).
    // Only valid above 5 kts — below that, the ratio becomes meaningless.
    fun pitchFromClimb(verticalSpeedFpm: Double, speedKts: Double): Double {
        // Also keeps speedFpm well away from zero; at 5 kts it is already only about 506 ft/min.
        if (speedKts <= 5.0) return 0.0
        val speedFpm = knotsToFpm(speedKts)
        // coerceIn prevents NaN from GPS spikes where VS > speed
        val ratio = (verticalSpeedFpm / speedFpm).coerceIn(-1.0, 1.0)
        // Climbing 500 ft/min at 100 kts (10127 ft/min) gives a ratio of 0.0494 and a pitch of
        // about 2.8°.
        return toDegrees(asin(ratio))
    }

    // ---- SENSOR FUSION AND TILT CALCULATIONS ----

    // Roll angle from the gravity vector components.
    fun sensorRoll(accelX: Float, accelY: Float): Double = toDegrees(atan2(accelY.toDouble(), accelX.toDouble()))

    // Tracking forward tilt specifically using standard gravity vector calculations.
    fun sensorPitch(accelX: Float, accelY: Float, accelZ: Float): Double {
        val hAccel = sqrt((accelX * accelX + accelY * accelY).toDouble())
        // Z is negated. With gravity wholly on +Z, the result is -90°.
        return toDegrees(atan2(-accelZ.toDouble(), hAccel))
    }

    // Device tilt angle in the X/Z plane.
    fun phoneTiltAngle(rawX: Float, rawZ: Float): Double = toDegrees(atan2(rawX.toDouble(), rawZ.toDouble()))

    // Magnitude of the acceleration vector.
    fun totalG(accelX: Float, accelY: Float, accelZ: Float): Float =
        sqrt((accelX * accelX + accelY * accelY + accelZ * accelZ).toDouble()).toFloat()

    // Lateral G is the inverted Y axis.
    fun lateralG(accelY: Float): Float = -accelY

    // The magnetometer is unreliable when the device is held vertically or 
    // shaken. Flagging it prevents jitter from ruining the heading.
    fun compassError(rawY: Float, tiltAngle: Double): Boolean {
        // Flags the heading as unreliable when |rawY| exceeds 4 or the tilt falls outside
        // -45°..135°.
        return kotlin.math.abs(rawY) > 4.0f || tiltAngle < -45.0 || tiltAngle > 135.0
    }

    // Wraps any heading into the 0-360 range.
    fun normalizeHeading(heading: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the +360 to
        // become 330; 720 wraps to 0.
        var h = heading % 360.0
        if (h < 0) h += 360.0
        return h
    }

    // Resolves the barrier issue encountered when traversing the 360° to 0° line, 
    // determining exactly which rotational direction a compass needle is actively turning.
    fun headingDelta(newHeading: Double, oldHeading: Double): Double {
        // 10° new against 350° old gives -340, which is corrected to +20 (clockwise). Each
        // correction runs at most once, so inputs must already lie within 0-360 for the result to
        // stay within ±180.
        var delta = newHeading - oldHeading
        if (delta > 180.0) delta -= 360.0
        if (delta < -180.0) delta += 360.0
        return delta
    }

    // The core software filter.
    // Formula: Output = ((1 - alpha) * Previous) + (alpha * Input)
    // This creates a 'low-pass' logic where high-frequency sensor noise (jitter) is dampened.
    fun iirFilter(previous: Double, raw: Double, alpha: Double): Double = (1.0 - alpha) * previous + alpha * raw

    fun iirFilter(previous: Float, raw: Float, alpha: Float): Float = (1.0f - alpha) * previous + alpha * raw

    // Executes an Infinite Impulse Response filter while respecting the special trigonometric 
    // nature of compass headings (0° and 360° are touching points).
    fun iirFilterWrapped(previousHeading: Double, rawHeading: Double, alpha: Double): Double {
        // From 350° toward 10° with alpha 0.5, diff is +20 and the result 360 normalizes to 0. The
        // plain iirFilter would average to 180.
        val diff = headingDelta(rawHeading, previousHeading)
        return normalizeHeading(previousHeading + alpha * diff)
    }

    // Clamps the raw turn rate, applies a dead zone and limits the change per update.
    fun turnRateFilter(
        previousRate: Double,
        rawRate: Double,
        maxRate: Double = 10.0,
        deadZone: Double = 1.0,
        maxSlewPerUpdate: Double = 2.0,
    ): Double {
        // Order matters: clamp, then dead zone, then slew. Previous 0 with raw 15 clamps to 10 and
        // is slewed to 2. Raw 0.8 targets 0.
        val boundedRate = rawRate.coerceIn(-maxRate, maxRate)
        val targetRate = if (kotlin.math.abs(boundedRate) < deadZone) 0.0 else boundedRate
        val slewDelta = (targetRate - previousRate).coerceIn(-maxSlewPerUpdate, maxSlewPerUpdate)
        return previousRate + slewDelta
    }

    // Controls how quickly the turn rate decays back towards zero;
    // values below the threshold snap to zero.
    fun decayRate(
        currentRate: Double,
        decayFactor: Double = 0.9,
        threshold: Double = 0.1,
    ): Double {
        // With the defaults, a rate of 10 falls below 0.1 and snaps to 0 after 44 calls (10 ×
        // 0.9^44 ≈ 0.097).
        val decayed = currentRate * decayFactor
        return if (kotlin.math.abs(decayed) < threshold) 0.0 else decayed
    }

    // ---- BAROMETRIC CALCULATIONS ----
    // The ISA (International Standard Atmosphere) model predicts standard pressure/temp 
    // vertical relationships. Converting pressure readings into altitude is exactly as precise 
    // as the Kollsman setting accuracy is dialed in.
    fun baroAltitudeFt(correctedPressureMb: Float, kollsmanPressureMb: Float): Double {
        // Equal pressures give 0 ft. A corrected pressure of 899 mb under a 1013.25 setting gives
        // a ratio of 0.8872 and about 998 m, or 3275 ft.
        val altM = HYPSOMETRIC_SCALE * (1.0 - (correctedPressureMb.toDouble() / kollsmanPressureMb.toDouble()).pow(HYPSOMETRIC_INVERSE_EXPONENT))
        return metersToFeet(altM)
    }

    // Solves the inverse hypsometric equation to find what Kollsman pressure corresponds to the entered altitude.
    // pressureUnit == 0 means the altitude entry is in feet, otherwise in meters.
    // Returns null when the altitude is outside the model's range.
    fun kollsmanFromAltitude(altitudeEntry: Float, pressureUnit: Int, correctedPressureMb: Float): Float? {
        val altM = if (pressureUnit == 0) altitudeEntry.toDouble() / M_TO_FT
                    else altitudeEntry.toDouble()
        val ratio = (1.0 - altM / HYPSOMETRIC_SCALE).pow(HYPSOMETRIC_EXPONENT)
        // Written as !(ratio > 0.0) so that NaN is also rejected. Above 44330 m the base goes
        // negative and the fractional pow yields NaN. Exactly 44330 m gives 0, which would
        // otherwise divide by zero.
        if (!(ratio > 0.0)) return null
        // An entry of 0 gives a ratio of 1, so the setting equals the corrected pressure.
        val kollsmanValue = correctedPressureMb.toDouble() / ratio
        return kollsmanValue.toFloat()
    }

    // Difference between GPS altitude and barometric altitude, both in feet.
    fun gpsAltitudeError(gpsAltitudeFt: Double, correctedPressureMb: Float, qnhPressureMb: Float): Double {
        val baroAlt = baroAltitudeFt(correctedPressureMb, qnhPressureMb)
        return gpsAltitudeFt - baroAlt
    }

    // Computes instant rate-of-climb based on sequential altitude differences.
    fun verticalSpeedFpm(currentAltFt: Double, previousAltFt: Double, deltaTimeSec: Double): Double {
        // deltaTimeSec must be positive, because 0 yields Infinity or NaN. Gaining 50 ft in 1 s
        // gives 3000 ft/min.
        return (currentAltFt - previousAltFt) / deltaTimeSec * 60.0
    }

    // Lightweight low-pass filter for accelerometer axes.
    // Converts m/s² to G and uses the same IIR structure as iirFilter.
    // alpha = 0.2 → 80% weight on previous = strong smoothing.
    fun lowPassAccelAxis(previousG: Float, rawMs2: Float, alpha: Float = 0.20f): Float {
        // A raw 9.81 m/s² is 1 G. From a previous 0, one step returns 0.2 G.
        val rawG = rawMs2 / GRAVITY.toFloat()
        return alpha * rawG + (1.0f - alpha) * previousG
    }

    // ---- PHYSICAL CONSTANTS ----
    // Unit conversions
    const val KTS_TO_MS = 0.514444           // 1 knot = 0.514444 m/s
    /**
     * The conversion functions use their own literals, not these constants, so editing a value
     * here does not change them.
     */
    const val MS_TO_KTS = 1.94384            // 1 m/s = 1.94384 knots
    const val M_TO_FT = 3.28084              // 1 meter = 3.28084 feet
    const val FT_TO_M = 0.3048               // 1 foot = 0.3048 meters
    const val KTS_TO_FPM = 101.269           // 1 knot = 101.269 ft/min (6076.115 ft/nm ÷ 60)
    const val HPA_TO_INHG = 0.02953          // 1 hPa = 0.02953 inHg
    const val INHG_TO_HPA = 33.8639          // 1 inHg = 33.8639 hPa
    const val RAD_TO_DEG = 180.0 / Math.PI
    const val DEG_TO_RAD = Math.PI / 180.0

    // Physics
    const val GRAVITY = 9.81                 // standard gravity, m/s²

    // ISA atmosphere model (hypsometric formula constants)
    const val HYPSOMETRIC_SCALE = 44330.0    // meters
    const val HYPSOMETRIC_EXPONENT = 5.255   // the (5.255) in the barometric formula
    /**
     * This is about 1/5.255. baroAltitudeFt and kollsmanFromAltitude invert each other only while
     * the two exponents stay paired.
     */
    const val HYPSOMETRIC_INVERSE_EXPONENT = 0.1903

    // Standard pressure
    const val STD_PRESSURE_MB = 1013.25f
    const val STD_PRESSURE_INHG = 29.92f
}
