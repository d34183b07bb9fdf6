package com.example.virtualcockpit

import kotlinx.coroutines.CoroutineScope

/**
 * Runs when GPS availability changes: GPS is used automatically when available,
 * so a fix switches the heading and motion sources to GPS; when GPS is lost an
 * altimeter left in GPS mode goes back to QNH with the QNH pressure.
 */
internal class GpsAvailabilityEffect(private val mainActivity: MainActivity) : suspend (CoroutineScope) -> Unit {

    /**
     * Gaining a fix never changes the altimeter mode, and losing it never clears the GPS heading
     * or motion flags. Mode 0 alone is moved to 1, with the stored QNH pressure.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (mainActivity.gpsHandler.isAvailable) {
            mainActivity.useGpsHeading = true
            mainActivity.useGpsMotion = true
        } else if (mainActivity.altimeterMode == 0) {
            mainActivity.altimeterMode = 1
            mainActivity.sensorHandler.setKollsmanPressure(mainActivity.qnhPressureMb)
        }
    }
}
