/*
 * Listens for GPS fixes and satellite status and turns each fix into cockpit values exposed as
 * Compose state. Each fix is converted to knots and feet, then turn rate, bank angle, vertical
 * speed and pitch are derived through FlightMath, in an order where bank uses the new turn rate
 * and pitch uses the new vertical speed. start() must run before any updates arrive, and stop() or
 * disable() removes both registrations. No callback fires when fixes stop, so refreshGpsStatus()
 * has to be polled to move the status from FIX to STALE.
 */
package com.example.virtualcockpit

import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The callback receives the fix time in epoch millis, latitude, longitude, altitude in meters as
 * reported and the accuracy in meters.
 */
class GpsHandler(
    private val locationManager: LocationManager,
    private val onLocationUpdate: ((Long, Double, Double, Double, Float) -> Unit)? = null,
) : LocationListener {

    var isAvailable by mutableStateOf(false); private set
    var isEnabled by mutableStateOf(false); private set
    /**
     * Ground speed in knots; unlike the other fields its setter is public.
     */
    var speed by mutableStateOf(0.0)
    var latitudeDeg by mutableStateOf(0.0); private set
    var heading by mutableStateOf(0.0); private set
    var altitude by mutableStateOf(0.0); private set
    var turnRate by mutableStateOf(0.0); private set  // deg/s
    var bankAngle by mutableStateOf(0.0); private set  // deg
    var pitch by mutableStateOf(0.0); private set  // deg
    var verticalSpeed by mutableStateOf(0.0); private set  // ft/min
    var gpsAccuracyM by mutableStateOf(0f); private set
    var lastFixTimeMs by mutableStateOf(0L); private set
    var satsVisible by mutableStateOf(0); private set
    var satsUsed by mutableStateOf(0); private set
    var gpsStatusStr by mutableStateOf("DISABLED"); private set

    // State for turn rate & vertical speed calculation
    private var lastHeading: Double? = null
    /**
     * These stay null until the first fix, so that fix yields no turn rate or vertical speed.
     */
    private var lastHeadingTime: Long? = null
    private var lastAltitude: Double? = null
    private var lastAltitudeTime: Long? = null

    companion object {
        /**
         * The same 10 s limit decides whether a last known location may seed the state and when a
         * fix counts as STALE.
         */
        const val STALE_THRESHOLD_MS = 10_000L
    }

    // GnssStatus.Callback is an inner object, not the handler itself — registered separately
    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var visible = 0
            var used = 0
            // Every reported satellite counts as visible; only those flagged usedInFix count as
            // used.
            for (i in 0 until status.satelliteCount) {
                visible++
                if (status.usedInFix(i)) used++
            }
            satsVisible = visible
            satsUsed = used
        }
    }

    /**
     * The registration calls throw SecurityException when location permission has not been
     * granted.
     */
    @Throws(SecurityException::class)
    fun start() {
        // Guard: clear any previous registrations
        try { locationManager.removeUpdates(this) } catch (_: Exception) {}
        // Removing any earlier registrations first means repeated start() calls do not stack
        // duplicate listeners.
        try { locationManager.unregisterGnssStatusCallback(gnssCallback) } catch (_: Exception) {}

        isEnabled = true
        gpsStatusStr = "NO_FIX"
        // Delivering on the main looper keeps the Compose state writes on the main thread.
        locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        // Seed position from a last known location that is not yet stale
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?.takeIf { System.currentTimeMillis() - it.time <= STALE_THRESHOLD_MS }?.let { onLocationChanged(it) }
        // 100ms min interval and 0m distance
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            100L,
            0f,
            this,
        )
    }

    /**
     * Unlike disable(), this leaves isEnabled and the status string unchanged.
     */
    fun stop() {
        locationManager.removeUpdates(this)
        try { locationManager.unregisterGnssStatusCallback(gnssCallback) } catch (_: Exception) {}
    }

    // Disable fully
    fun disable() {
        isEnabled = false
        isAvailable = false
        gpsStatusStr = "DISABLED"
        try { locationManager.removeUpdates(this) } catch (_: Exception) {}
        try { locationManager.unregisterGnssStatusCallback(gnssCallback) } catch (_: Exception) {}
    }

    // Re-evaluate gpsStatusStr from timestamp to detect stale fixes.
    fun refreshGpsStatus() {
        if (!isEnabled) {
            gpsStatusStr = "DISABLED"
            return
        }
        // A lastFixTimeMs of 0 means no fix has been received yet.
        if (isAvailable && lastFixTimeMs != 0L) {
            // For example, a fix received 12 s ago gives STALE and one received 3 s ago gives FIX.
            gpsStatusStr = if (System.currentTimeMillis() - lastFixTimeMs <= STALE_THRESHOLD_MS) "FIX" else "STALE"
        } else {
            gpsStatusStr = "NO_FIX"
        }
    }

    override fun onLocationChanged(location: Location) {
        isAvailable = true
        // Staleness uses the wall-clock receipt time, while the dt calculations below use the
        // fix's own timestamp.
        lastFixTimeMs = System.currentTimeMillis()
        gpsStatusStr = "FIX"
        speed = FlightMath.msToKnots(location.speed.toDouble())
        latitudeDeg = location.latitude
        altitude = FlightMath.metersToFeet(location.altitude)
        gpsAccuracyM = if (location.hasAccuracy()) location.accuracy else 0f

        val currentHeading = location.bearing.toDouble()
        val currentTime = location.time // epoch millis

        onLocationUpdate?.invoke(location.time, location.latitude, location.longitude, location.altitude, gpsAccuracyM)

        // Calculate turn rate: (ΔHeading / Δt) × filtering
        if (lastHeading != null && lastHeadingTime != null) {
            // Example: fixes 1 s apart with bearings 355 and then 5 give a delta of +10, so the
            // raw rate is 10 deg/s, and the slew limit moves the rate from 0 only to 2.
            val dt = (currentTime - lastHeadingTime!!) / 1000.0  // seconds
            // Outside this window the previous rate is kept, but the heading and time below are
            // still stored as the new reference.
            if (dt > 0.5 && dt < 2.0) { // Valid dt range: 0.5-2s
                val deltaHeadingDeg = FlightMath.headingDelta(currentHeading, lastHeading!!)
                val rawTurnRate = deltaHeadingDeg / dt  // deg/s

                // Spike Filter: max 10 deg/s, dead zone ±1 deg/s
                turnRate = FlightMath.turnRateFilter(turnRate, rawTurnRate)
            }
        }

        heading = currentHeading
        lastHeading = currentHeading
        lastHeadingTime = currentTime

        // Calculate bank angle from the turn rate assuming level coordinated flight.
        bankAngle = FlightMath.coordinatedBankAngle(speed, turnRate)

        // Calculate vertical speed
        if (lastAltitude != null && lastAltitudeTime != null) {
            val dt = (currentTime - lastAltitudeTime!!) / 1000.0
            if (dt > 0.1 && dt < 5.0) {
                // Altitude is already in feet here; a 10 ft rise over 1 s gives 600 fpm, and from
                // 0 the filter yields 180.
                val rawVS = FlightMath.verticalSpeedFpm(altitude, lastAltitude!!, dt)
                // Smooth with 0.3 alpha (quick response)
                verticalSpeed = FlightMath.iirFilter(verticalSpeed, rawVS, 0.3)
            }
        }
        // The feet value is stored, so the next difference is also in feet.
        lastAltitude = altitude
        lastAltitudeTime = currentTime

        // Calculate pitch from vertical speed and ground speed (angle of climb).
        pitch = FlightMath.pitchFromClimb(verticalSpeed, speed)
    }

    override fun onProviderEnabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            // This does not restart updates; it only marks the provider as usable again.
            isEnabled = true
            // Only leave the DISABLED state; an existing fix status stays as it is.
            if (gpsStatusStr == "DISABLED") {
                gpsStatusStr = "NO_FIX"
            }
        }
    }

    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            isEnabled = false
            // A provider loss clears availability, so refreshGpsStatus reports DISABLED until the
            // provider returns.
            isAvailable = false
            gpsStatusStr = "DISABLED"
        }
    }

    // LocationListener callback deprecated in API 29
    @Deprecated("Deprecated in API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
