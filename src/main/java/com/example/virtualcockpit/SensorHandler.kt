/*
 * Collects accelerometer, rotation-vector, pressure, gyroscope and magnetometer events from an
 * Android SensorManager and republishes them as Compose state that only this class writes.
 * registerSensors subscribes this listener to each sensor type the device offers and records which
 * were found, and unregisterSensors drops every subscription at once. onSensorChanged routes each
 * event by sensor type to one processor. The accelerometer processor sets phoneTiltAngle and
 * compassError, and the rotation-vector processor reads both to pick an axis remap and to decide
 * whether heading and turn rate update. Pressure readings are calibrated with baroSlopeMb and
 * baroOffsetMb, then converted to altitude against the set Kollsman pressure.
 */
package com.example.virtualcockpit

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Central class for all IMU/barometer sensor input.
 * Each sensor reading is Compose-backed so observers only
 * re-draw on actual sensor updates - no polling needed.
 */
class SensorHandler(private val sensorManager: SensorManager) : SensorEventListener {

    // ── Calibration ───────────────────────────────────────────────────────
    var baroOffsetMb: Float = 0f                 // additive offset
    /**
     * Applied as slope * raw + offset in processPressure, so the slope scales the raw reading
     * before the offset is added; e.g. slope 1.01 and offset -2 turn 1000 mb into 1008 mb.
     */
    var baroSlopeMb: Float = 1.0f                // multiplier – adjusts scale about zero
    /**
     * Reference pressure handed to FlightMath.baroAltitudeFt; starts at the standard pressure
     * constant.
     */
    private var kollsmanPressureMb: Float = FlightMath.STD_PRESSURE_MB // current "set" Kollsman pressure for altitude

    /**
     * No range check; baroAltitude is not recomputed here, so a new setting shows only after the
     * next pressure event.
     */
    fun setKollsmanPressure(pressureMb: Float) {
        kollsmanPressureMb = pressureMb
    }

    // ── Public sensor state ────────────────────────────────────────────────
    // Accelerometer (phone IMU, low-pass filtered)
    var accelX by mutableStateOf(0f);  private set
    var accelY by mutableStateOf(0f);  private set
    var accelZ by mutableStateOf(0f);  private set

    /**
     * Starts at 1 so a resting reading is shown before the first accelerometer event.
     */
    var totalG by mutableStateOf(1f);  private set
    var lateralG by mutableStateOf(0f); private set

    // Attitude from accelerometer
    var sensorRoll  by mutableStateOf(0.0); private set
    var sensorPitch by mutableStateOf(0.0); private set
    /**
     * Starts at 90, inside the 45..135 band, so rotation-vector events that arrive before any
     * accelerometer event use the X/Z remap.
     */
    var phoneTiltAngle by mutableStateOf(90.0); private set

    // Magnetic heading from rotation vector
    var magneticHeading by mutableStateOf(0.0);  private set
    /**
     * Heading change divided by seconds elapsed, smoothed; decays instead of updating while the
     * compass is unusable.
     */
    var magneticTurnRate by mutableStateOf(0.0); private set
    /**
     * Written from accelerometer data; while true, processRotationVector freezes magneticHeading
     * and only decays the turn rate.
     */
    var compassError    by mutableStateOf(false); private set

    // Barometric
    var baroAltitude     by mutableStateOf(0.0); private set
    var baroVerticalSpeed by mutableStateOf(0.0); private set
    var rawPressureMb    by mutableStateOf(FlightMath.STD_PRESSURE_MB); private set

    // Sensor availability flags (set after registration)
    var hasAccelerometer by mutableStateOf(false)
    var hasRotationVector by mutableStateOf(false)
    var hasPressure       by mutableStateOf(false)
    var hasGyroscope      by mutableStateOf(false)
    var hasMagnetometer   by mutableStateOf(false); private set

    // ── Raw accelerometer (m/s²) ───────────────────────────────────────────
    var rawAccelX by mutableStateOf(0f); private set
    var rawAccelY by mutableStateOf(0f); private set
    var rawAccelZ by mutableStateOf(0f); private set

    // ── Gyroscope (rad/s) ──────────────────────────────────────────────────
    var gyroX by mutableStateOf(0f); private set
    var gyroY by mutableStateOf(0f); private set
    var gyroZ by mutableStateOf(0f); private set

    // ── Raw magnetometer (µT) ──────────────────────────────────────────────
    var rawMagX by mutableStateOf(0f); private set
    var rawMagY by mutableStateOf(0f); private set
    var rawMagZ by mutableStateOf(0f); private set

    // ── Rotation quaternion ────────────────────────────────────────────────
    var rotQuatW by mutableStateOf(1f); private set
    var rotQuatX by mutableStateOf(0f); private set
    var rotQuatY by mutableStateOf(0f); private set
    var rotQuatZ by mutableStateOf(0f); private set

    /**
     * Same effect as assigning the public properties directly; takes effect on the next pressure
     * event.
     */
    fun setBaroOffset(offsetMb: Float) { baroOffsetMb = offsetMb }
    fun setBaroSlope(slopeMb: Float) { baroSlopeMb = slopeMb }

    // ── Internal buffers ───────────────────────────────────────────────────
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    /**
     * Null until the first pressure event; times are wall-clock milliseconds.
     */
    private var lastBaroAltitude: Double? = null
    private var lastBaroTime: Long? = null
    /**
     * Baseline for turn rate; advanced only when a rate is computed, on the first heading, or
     * after a gap of 2 s or more.
     */
    private var lastMagHeading: Double? = null
    private var lastMagTime: Long? = null

    /**
     * Each sensor has its own try block, so an exception for one type does not stop the others
     * from registering; all use SENSOR_DELAY_UI.
     */
    fun registerSensors() {
        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                hasAccelerometer = true
            } ?: run { hasAccelerometer = false }
        } catch (e: Exception) { hasAccelerometer = false }

        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                hasRotationVector = true
            } ?: run { hasRotationVector = false }
        } catch (e: Exception) { hasRotationVector = false }

        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                hasPressure = true
            } ?: run { hasPressure = false }
        } catch (e: Exception) { hasPressure = false }

        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                hasGyroscope = true
            } ?: run { hasGyroscope = false }
        } catch (e: Exception) { hasGyroscope = false }

        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                hasMagnetometer = true
            } ?: run { hasMagnetometer = false }
        } catch (e: Exception) { hasMagnetometer = false }
    }

    /**
     * Removes this listener from every sensor; the availability flags keep their last values.
     */
    fun unregisterSensors() {
        sensorManager.unregisterListener(this)
    }

    /**
     * Events of any other sensor type are ignored.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER  -> processAccelerometer(event)
            Sensor.TYPE_ROTATION_VECTOR -> processRotationVector(event)
            Sensor.TYPE_PRESSURE       -> processPressure(event)
            Sensor.TYPE_GYROSCOPE      -> processGyroscope(event)
            Sensor.TYPE_MAGNETIC_FIELD -> processMagnetometer(event)
        }
    }

    /**
     * Accuracy changes are ignored; every event is processed the same way.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    // ── Sensor processors ──────────────────────────────────────────────────

    private fun processAccelerometer(event: SensorEvent) {
        // Raw values are published first, then each filtered axis is updated from its previous
        // filtered value and the new raw one.
        val rawX = event.values[0]; val rawY = event.values[1]; val rawZ = event.values[2]
        rawAccelX = rawX; rawAccelY = rawY; rawAccelZ = rawZ
        accelX = FlightMath.lowPassAccelAxis(accelX, rawX)
        accelY = FlightMath.lowPassAccelAxis(accelY, rawY)
        accelZ = FlightMath.lowPassAccelAxis(accelZ, rawZ)

        totalG     = FlightMath.totalG(accelX, accelY, accelZ)
        lateralG   = FlightMath.lateralG(accelY)

        // Roll and pitch come from the already filtered axes and are smoothed again with factor
        // 0.3, so they lag more than accelX/Y/Z.
        val rawRoll  = FlightMath.sensorRoll(accelX, accelY)
        val rawPitch = FlightMath.sensorPitch(accelX, accelY, accelZ)

        // Apply additional smoothing on top
        sensorRoll  = FlightMath.iirFilter(sensorRoll,  rawRoll,  0.3)
        sensorPitch = FlightMath.iirFilter(sensorPitch, rawPitch, 0.3)
        // Tilt and compass error use raw values, so the heading gate reacts without filter lag.
        phoneTiltAngle = FlightMath.phoneTiltAngle(rawX, rawZ)
        compassError = FlightMath.compassError(rawY, phoneTiltAngle)
    }

    private fun processRotationVector(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // Parse quaternion from rotation vector event
        if (event.values.size >= 4) {
            rotQuatX = event.values[0]
            rotQuatY = event.values[1]
            rotQuatZ = event.values[2]
            rotQuatW = event.values[3]
        } else if (event.values.size >= 3) {
            rotQuatX = event.values[0]
            rotQuatY = event.values[1]
            rotQuatZ = event.values[2]
            val sumSq = rotQuatX * rotQuatX + rotQuatY * rotQuatY + rotQuatZ * rotQuatZ
            rotQuatW = if (sumSq <= 1f) Math.sqrt((1f - sumSq).toDouble()).toFloat() else 0f
        }

        when {
            // Inclusive 45..135 uses the X/Z remap, -45 up to but not including 45 uses the Y/X
            // remap, and any other tilt (e.g. 150) only decays the turn rate and returns, leaving
            // heading and baseline untouched.
            phoneTiltAngle in 45.0..135.0 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix)
            phoneTiltAngle in -45.0..<45.0 -> SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_X, remappedMatrix)
            else -> {
                magneticTurnRate = FlightMath.decayRate(magneticTurnRate)
                return
            }
        }
        // Element 0 is azimuth in radians; it is converted to degrees and normalized before
        // smoothing.
        SensorManager.getOrientation(remappedMatrix, orientationAngles)
        val heading = FlightMath.normalizeHeading(FlightMath.toDegrees(orientationAngles[0].toDouble()))

        // Compute turn rate
        val now = System.currentTimeMillis()
        if (!compassError) {
            // Wrapped smoothing with factor 0.2; turn rate is measured from this filtered heading,
            // not the raw one.
            magneticHeading = FlightMath.iirFilterWrapped(magneticHeading, heading, 0.2)
            if (lastMagHeading != null && lastMagTime != null) {
                val dt = (now - lastMagTime!!) / 1000.0
                // Gaps of 0.18 s or less keep the old baseline, so the next event measures a
                // longer span; e.g. 3 degrees over 0.5 s gives a raw rate of 6 per second.
                if (dt > 0.18 && dt < 2.0) {
                    val delta = FlightMath.headingDelta(magneticHeading, lastMagHeading!!)
                    val rawRate = delta / dt
                    magneticTurnRate = FlightMath.turnRateFilter(magneticTurnRate, rawRate)
                    lastMagHeading = magneticHeading
                    lastMagTime = now
                } else if (dt >= 2.0) {
                    // Too long a gap to rate: measure from here on
                    lastMagHeading = magneticHeading
                    lastMagTime = now
                }
            } else {
                // The first usable heading only sets the baseline; no rate is produced.
                lastMagHeading = magneticHeading
                lastMagTime = now
            }
        } else {
            // While compassError is set, the baseline is not advanced either.
            magneticTurnRate = FlightMath.decayRate(magneticTurnRate)
        }
    }

    private fun processPressure(event: SensorEvent) {
        val rawPressure = event.values[0]
        rawPressureMb = rawPressure
        // Apply calibration offset/slope once – never stored back into rawPressureMb
        val calibrated = (baroSlopeMb * rawPressure + baroOffsetMb)
        val altFt = FlightMath.baroAltitudeFt(calibrated, kollsmanPressureMb)
        val now = System.currentTimeMillis()
        // Vertical speed updates only when the previous pressure event was between 0.2 and 5 s
        // earlier; otherwise it keeps its last value.
        if (lastBaroAltitude != null && lastBaroTime != null) {
            val dt = (now - lastBaroTime!!) / 1000.0
            if (dt > 0.2 && dt < 5.0) {
                // Raw rate smoothed with factor 0.1, so vertical speed responds slowly to single
                // noisy readings.
                val rawVs = FlightMath.verticalSpeedFpm(altFt, lastBaroAltitude!!, dt)
                baroVerticalSpeed = FlightMath.iirFilter(baroVerticalSpeed, rawVs, 0.1)
            }
        }
        baroAltitude = altFt
        // The baseline moves on every event, so dt is always the gap since the immediately
        // preceding pressure event.
        lastBaroAltitude = altFt
        lastBaroTime = now
    }

    /**
     * Angular rates are stored as delivered, without filtering.
     */
    private fun processGyroscope(event: SensorEvent) {
        gyroX = event.values[0]; gyroY = event.values[1]; gyroZ = event.values[2]
    }

    /**
     * Stored raw only; heading comes from the rotation vector, not from these values.
     */
    private fun processMagnetometer(event: SensorEvent) {
        rawMagX = event.values[0]; rawMagY = event.values[1]; rawMagZ = event.values[2]
    }
}
