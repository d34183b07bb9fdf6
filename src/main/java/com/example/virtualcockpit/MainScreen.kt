/*
 * Builds the cockpit screen for each composition by choosing, for each flight value, the GPS
 * reading or the phone-sensor reading from the user's toggles, GPS availability and altimeter
 * mode. The chosen values, source tags and raw readings go into one InstrumentState that
 * InstrumentPanel draws. Each InstrumentCallbacks entry writes back into MainActivity fields or
 * calls sensorHandler, and the Kollsman handlers keep QNH, QFE and qnhAtQfeSetupMb in step before
 * saving them. Every callback is built once per activity instance, so the panel keeps the same
 * lambda objects across recompositions.
 */
package com.example.virtualcockpit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Main screen content: builds the [InstrumentState] from the GPS and sensor
 * handlers and wires every [InstrumentPanel] callback back to [MainActivity].
 * Closures are wrapped in `remember(mainActivity)` so they are only recreated
 * when the activity instance changes.
 */
internal class MainScreen(private val mainActivity: MainActivity) : @Composable () -> Unit {

    /**
     * Each run reads MainActivity, gpsHandler and sensorHandler afresh and keeps no state of its
     * own apart from the remembered closures, so the panel shows whatever those objects hold when
     * this composes.
     */
    @Composable
    override fun invoke() {
        // Re-runs whenever GPS availability changes
        LaunchedEffect(
            mainActivity.gpsHandler.isAvailable,
            remember(mainActivity) { GpsAvailabilityEffect(mainActivity) }
        )

        // Determine effective turn rate (GPS if useGpsMotion, else magnetic)
        val effectiveTurnRate = if (mainActivity.gpsHandler.isAvailable && mainActivity.useGpsMotion)
            // GPS motion data needs both the useGpsMotion toggle and a live GPS fix, so losing the
            // fix falls back to the magnetic turn rate without clearing the toggle.
            mainActivity.gpsHandler.turnRate else mainActivity.sensorHandler.magneticTurnRate

        // Determine effective altitude for altimeter (merged Kollsman —
        // GPS data only feeds when altimeter mode 0 is active AND GPS is on).
        val useGpsAlt = mainActivity.altimeterMode == 0 && mainActivity.gpsHandler.isAvailable

        // Effective heading source (pure: no side-effects).
        // GPS heading is only used at a speed of 5 or more; below that the
        // magnetic heading is used.
        val useGpsHdg = mainActivity.useGpsHeading && mainActivity.gpsHandler.isAvailable &&
                mainActivity.gpsHandler.speed >= 5.0

        // At a speed of 4.9 the magnetic heading is shown and at 5.0 the GPS heading is shown,
        // even with useGpsHeading on; with no fix the GPS speed is never checked.
        val effectiveHeading = if (useGpsHdg) mainActivity.gpsHandler.heading
                               else mainActivity.sensorHandler.magneticHeading

        // Determine effective values
        val effectiveSpeed = if (mainActivity.gpsHandler.isAvailable) mainActivity.gpsHandler.speed else 0.0
        // Bank and pitch use the same test as turn rate, so all three motion values always switch
        // between GPS and sensor sources together; speed, by contrast, has no sensor fallback and
        // reads 0.0 without a fix.
        val effectiveBank = if (mainActivity.gpsHandler.isAvailable && mainActivity.useGpsMotion)
            // The fallback bank value is the sensor roll angle.
            mainActivity.gpsHandler.bankAngle else mainActivity.sensorHandler.sensorRoll
        // Pitch falls back to the sensor pitch under the same GPS-motion condition.
        val effectivePitch = if (mainActivity.gpsHandler.isAvailable && mainActivity.useGpsMotion)
            // Same GPS-motion condition as bank, so pitch never comes from a different source than
            // bank.
            mainActivity.gpsHandler.pitch else mainActivity.sensorHandler.sensorPitch
        // Altitude and vertical speed share useGpsAlt, so they switch together; modes 1 and 2, or
        // mode 0 without a fix, use the barometric values.
        val effectiveAltitude = if (useGpsAlt) mainActivity.gpsHandler.altitude else mainActivity.sensorHandler.baroAltitude
        // Vertical speed follows the altitude source, keeping the climb rate consistent with the
        // displayed altitude.
        val effectiveVs = if (useGpsAlt) mainActivity.gpsHandler.verticalSpeed else mainActivity.sensorHandler.baroVerticalSpeed

        // Source tags for the heading indicator's and the turn coordinator's boxes.
        val hdgSrcTag = when {
            // The branches are checked in order: "GPS" only when the GPS heading is actually
            // displayed.
            mainActivity.useGpsHeading && useGpsHdg -> "GPS"
            // Reached when GPS heading is wanted and a fix exists but speed is under 5, so the
            // magnetic heading is shown; in this case "ERR" is not shown even if compassError is
            // set.
            mainActivity.useGpsHeading && mainActivity.gpsHandler.isAvailable -> "AUTO"
            // "ERR" can only appear when GPS heading is off or there is no fix.
            mainActivity.sensorHandler.compassError -> "ERR"
            else -> "MAG"
        }
        // Uses the same condition as turn rate, bank and pitch, so the tag always names the source
        // of those three values.
        val motSrcTag = if (mainActivity.gpsHandler.isAvailable && mainActivity.useGpsMotion) "GPS" else "MAG"

        // The state is rebuilt on every composition, carrying the chosen values next to the raw
        // GPS and sensor values they were chosen from, so the data pages can show both.
        InstrumentPanel(
            state = InstrumentState(
                appVersion = MainActivity.APP_VERSION,
                copyrightDate = "April 11, 2026",
                betaExpiryDate = "June 30, 2026",
                speed = effectiveSpeed,
                bankAngle = effectiveBank,
                pitch = effectivePitch,
                turnRate = effectiveTurnRate,
                heading = effectiveHeading,
                altitude = effectiveAltitude,
                verticalSpeed = effectiveVs,
                currentG = mainActivity.sensorHandler.totalG,
                lateralG = mainActivity.sensorHandler.lateralG,
                timeMillis = mainActivity.currentTimeMillis,
                isNetworkTimeSynced = mainActivity.isNetworkTimeSynced(),
                headingSource = hdgSrcTag,
                turnRateSource = motSrcTag,
                speedUnit = mainActivity.speedUnit,
                isGpsAvailable = mainActivity.gpsHandler.isAvailable,
                isGpsEnabled = mainActivity.gpsHandler.isEnabled,
                useGpsHeading = mainActivity.useGpsHeading,
                useGpsMotion = mainActivity.useGpsMotion,
                altimeterMode = mainActivity.altimeterMode,
                qnhPressureMb = mainActivity.qnhPressureMb,
                qfePressureMb = mainActivity.qfePressureMb,
                kollsmanUnit = mainActivity.kollsmanUnit,
                showKollsmanPopup = mainActivity.showKollsmanPopup,
                // Baro diagnostics
                rawPressureMb = mainActivity.sensorHandler.rawPressureMb,
                baroOffsetMb = mainActivity.baroOffsetMb,
                baroSlopeMb = mainActivity.baroSlopeMb,
                hasAccelerometer = mainActivity.sensorHandler.hasAccelerometer,
                hasRotationVector = mainActivity.sensorHandler.hasRotationVector,
                hasPressure = mainActivity.sensorHandler.hasPressure,
                hasGyroscope = mainActivity.sensorHandler.hasGyroscope,
                hasMagnetometer = mainActivity.sensorHandler.hasMagnetometer,
                refElevationFt = mainActivity.refElevationFt,
                // RAW sensor data
                accelX = mainActivity.sensorHandler.accelX,
                accelY = mainActivity.sensorHandler.accelY,
                accelZ = mainActivity.sensorHandler.accelZ,
                sensorRoll = mainActivity.sensorHandler.sensorRoll,
                sensorPitch = mainActivity.sensorHandler.sensorPitch,
                phoneTiltAngle = mainActivity.sensorHandler.phoneTiltAngle,
                magneticHeading = mainActivity.sensorHandler.magneticHeading,
                magneticTurnRate = mainActivity.sensorHandler.magneticTurnRate,
                compassError = mainActivity.sensorHandler.compassError,
                baroAltitude = mainActivity.sensorHandler.baroAltitude,
                baroVerticalSpeed = mainActivity.sensorHandler.baroVerticalSpeed,
                gpsSpeed = mainActivity.gpsHandler.speed,
                gpsHeading = mainActivity.gpsHandler.heading,
                gpsAltitude = mainActivity.gpsHandler.altitude,
                gpsTurnRate = mainActivity.gpsHandler.turnRate,
                gpsBankAngle = mainActivity.gpsHandler.bankAngle,
                gpsPitch = mainActivity.gpsHandler.pitch,
                gpsVerticalSpeed = mainActivity.gpsHandler.verticalSpeed,
                // Expanded FDR DATA raw sensor rows
                rawAccelX = mainActivity.sensorHandler.rawAccelX,
                rawAccelY = mainActivity.sensorHandler.rawAccelY,
                rawAccelZ = mainActivity.sensorHandler.rawAccelZ,
                gyroX = mainActivity.sensorHandler.gyroX,
                gyroY = mainActivity.sensorHandler.gyroY,
                gyroZ = mainActivity.sensorHandler.gyroZ,
                rawMagX = mainActivity.sensorHandler.rawMagX,
                rawMagY = mainActivity.sensorHandler.rawMagY,
                rawMagZ = mainActivity.sensorHandler.rawMagZ,
                rotQuatW = mainActivity.sensorHandler.rotQuatW,
                rotQuatX = mainActivity.sensorHandler.rotQuatX,
                rotQuatY = mainActivity.sensorHandler.rotQuatY,
                rotQuatZ = mainActivity.sensorHandler.rotQuatZ,
                gpsAccuracyM = mainActivity.gpsHandler.gpsAccuracyM,
                // FDR Recording
                isRecording = mainActivity.isRecording(),
                showMenuPopup = mainActivity.showMenuPopup,
                showInstructionsPage = mainActivity.showInstructionsPage,
                showTheoryPage = mainActivity.showTheoryPage,
                showHelpPage = mainActivity.showHelpPage,
                showCalibratePage = mainActivity.showCalibratePage,
                showDataPage = mainActivity.showDataPage,
                showCalStatusPage = mainActivity.showCalStatusPage,
                showAboutPage = mainActivity.showAboutPage
            ),
            callbacks = InstrumentCallbacks(
                // Speed unit toggle
                onSpeedUnitChange = remember(mainActivity) { { unit: Int -> mainActivity.speedUnit = unit  } },
                onStartRecording = remember(mainActivity) { { mainActivity.startFdrRecording() } },
                onStopRecording = remember(mainActivity) { { mainActivity.stopFdrRecording() } },
                onOpenFiles = remember(mainActivity) { { mainActivity.openDownloadsFolder() } },
                onChangeFdrFolder = remember(mainActivity) { { mainActivity.folderPickerLauncher.launch(null) } },
                // GPS heading toggle (ignored if GPS unavailable)
                onToggleGpsHeading = remember(mainActivity) { { if (mainActivity.gpsHandler.isAvailable) mainActivity.useGpsHeading = !mainActivity.useGpsHeading } },
                // GPS motion toggle (ignored if GPS unavailable)
                onToggleGpsMotion = remember(mainActivity) { { if (mainActivity.gpsHandler.isAvailable) mainActivity.useGpsMotion = !mainActivity.useGpsMotion } },
                // Merged Kollsman: 3-way cycle when GPS available, 2-way when not
                onKollsmanWindowTap = remember(mainActivity) { {
                    // The next mode depends on the current one and on GPS availability: with a fix
                    // the cycle is 1 → 0 → 2 → 1; without one it is 1 → 2 → 1, and a stored mode 0
                    // moves to 2. Any value other than 0 or 1 moves to 1.
                    val oldMode = mainActivity.altimeterMode
                    val newMode = when {
                        oldMode == 1 && mainActivity.gpsHandler.isAvailable -> 0
                        oldMode == 1 -> 2
                        oldMode == 0 -> 2
                        else -> 1
                    }
                    // Mode 0 pushes no pressure to the sensor handler, because altitude then comes
                    // from GPS; the handler keeps whatever Kollsman pressure it had last.
                    mainActivity.altimeterMode = newMode
                    when (newMode) {
                        // Entering QNH mode restores the stored QNH setting; entering QFE mode
                        // restores the stored QFE.
                        1 -> mainActivity.sensorHandler.setKollsmanPressure(mainActivity.qnhPressureMb)
                        2 -> mainActivity.sensorHandler.setKollsmanPressure(mainActivity.qfePressureMb)
                    }
                } },
                // Kollsman popup show/hide
                onKollsmanKnobTap = remember(mainActivity) { { mainActivity.showKollsmanPopup = true } },
                onKollsmanChange = remember(mainActivity) { { pressureMb: Float ->
                    when (mainActivity.altimeterMode) {
                        // No branch handles mode 0, so Kollsman changes made while the GPS
                        // altitude is shown are ignored.
                        1 -> {
                            // QNH: preserve the constant delta between displayed QNH and QFE.
                            // Moving the Kollsman shifts QNH; QFE shifts by the same delta.
                            val delta = pressureMb - mainActivity.qnhAtQfeSetupMb
                            // For example, with anchor 1013 and a new setting of 1015, delta is 2
                            // and a QFE of 1000 becomes 1002, keeping the QNH-to-QFE gap at 13.
                            mainActivity.qfePressureMb = mainActivity.qfePressureMb + delta
                            // Moving the anchor to the new setting makes the next delta start from
                            // here; without this step, each later change would add the earlier
                            // shift again.
                            mainActivity.qnhAtQfeSetupMb = pressureMb
                            mainActivity.qnhPressureMb = pressureMb
                            // The sensor handler gets the new setting before the preferences are
                            // saved, so the altitude shown and the stored values agree.
                            mainActivity.sensorHandler.setKollsmanPressure(pressureMb)
                            mainActivity.saveKollsmanPrefs()
                        }
                        // Only QFE changes here; QNH keeps its value.
                        2 -> {
                            // QFE: Kollsman overrides the QFE value directly
                            mainActivity.qfePressureMb = pressureMb
                            // Invalidate precision tracking
                            mainActivity.qnhAtQfeSetupMb = mainActivity.qnhPressureMb
                            // The anchor was reset to the current QNH above, so a later QNH change
                            // shifts QFE only by its own delta.
                            mainActivity.sensorHandler.setKollsmanPressure(pressureMb)
                            mainActivity.saveKollsmanPrefs()
                        }
                    }
                } },
                onKollsmanStd = remember(mainActivity) { { when (mainActivity.altimeterMode) {
                    // In QNH mode, STD is handled like a Kollsman change to
                    // FlightMath.STD_PRESSURE_MB, so QFE moves by the standard value minus the old
                    // anchor.
                    1 -> {
                        // Computed from the old anchor before it is overwritten; swapping these
                        // steps would make delta zero.
                        val delta = FlightMath.STD_PRESSURE_MB - mainActivity.qnhAtQfeSetupMb
                        mainActivity.qfePressureMb = mainActivity.qfePressureMb + delta
                        // The anchor, QNH and the sensor handler all get the same standard value,
                        // so the next Kollsman change measures its delta from the standard
                        // setting.
                        mainActivity.qnhAtQfeSetupMb = FlightMath.STD_PRESSURE_MB
                        mainActivity.qnhPressureMb = FlightMath.STD_PRESSURE_MB
                        // Pushed before saving, matching the order used by onKollsmanChange.
                        mainActivity.sensorHandler.setKollsmanPressure(FlightMath.STD_PRESSURE_MB)
                        mainActivity.saveKollsmanPrefs()
                    }
                    // In QFE mode, STD sets QFE to the live raw pressure reading rather than the
                    // standard value.
                    2 -> {
                        // Read once so the stored QFE and the pressure pushed to the handler are
                        // the same sample.
                        val rawP = mainActivity.sensorHandler.rawPressureMb
                        // Overwrites the previous QFE outright, with no delta applied.
                        mainActivity.qfePressureMb = rawP
                        // Invalidate precision tracking
                        mainActivity.qnhAtQfeSetupMb = mainActivity.qnhPressureMb
                        // Mode 0 has no branch here either, so STD does nothing while the GPS
                        // altitude is shown.
                        mainActivity.sensorHandler.setKollsmanPressure(rawP)
                        mainActivity.saveKollsmanPrefs()
                    }
                } } },
                // Kollsman unit toggle
                onKollsmanUnitToggle = remember(mainActivity) { {
                    // Any value other than 0 becomes 0, so the unit always settles on 0 or 1.
                    mainActivity.kollsmanUnit = if (mainActivity.kollsmanUnit == 0) 1 else 0
                    // Saved at once, so the chosen unit is stored without waiting for a pressure
                    // change.
                    mainActivity.saveKollsmanPrefs()
                } },
                onKollsmanPopupDismiss = remember(mainActivity) { { mainActivity.showKollsmanPopup = false } },
                // ── Menu / navigation ──
                onMenuTap = remember(mainActivity) { { mainActivity.showMenuPopup = true } },
                onMenuDismiss = remember(mainActivity) { { mainActivity.showMenuPopup = false } },
                onInstructionsTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showInstructionsPage = true } },
                onInstructionsDismiss = remember(mainActivity) { { mainActivity.showInstructionsPage = false } },
                onTheoryTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showTheoryPage = true } },
                onTheoryDismiss = remember(mainActivity) { { mainActivity.showTheoryPage = false } },
                onHelpTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showHelpPage = true } },
                onHelpDismiss = remember(mainActivity) { { mainActivity.showHelpPage = false } },
                onCalibrateTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showCalibratePage = true } },
                onCalibrateDismiss = remember(mainActivity) { { mainActivity.showCalibratePage = false } },
                onCalibrateCal = remember(mainActivity) { { offset: Float, slope: Float, ref: Float ->
                    mainActivity.baroOffsetMb = offset
                    // All three calibration values are stored on the activity first, so the state
                    // built on the next composition reports them.
                    mainActivity.baroSlopeMb = slope
                    mainActivity.refElevationFt = ref
                    // Only offset and slope reach the sensor handler; refElevationFt is held on
                    // the activity alone.
                    mainActivity.sensorHandler.setBaroOffset(offset)
                    mainActivity.sensorHandler.setBaroSlope(slope)
                    // A single save call runs after every field has been set, so it sees the full
                    // new calibration.
                    mainActivity.saveBaroOffsetPref()
                } },
                onDataTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showDataPage = true } },
                onDataDismiss = remember(mainActivity) { { mainActivity.showDataPage = false } },
                onCalStatusTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showCalStatusPage = true } },
                onCalStatusDismiss = remember(mainActivity) { { mainActivity.showCalStatusPage = false } },
                onCalStatusLongPress = remember(mainActivity) { { mainActivity.showCalStatusPage = false; mainActivity.showCalibratePage = true } },
                onAboutTap = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showAboutPage = true } },
                onAboutDismiss = remember(mainActivity) { { mainActivity.showAboutPage = false } },
                // Re-evaluate beta status live
                isBetaExpired = remember(mainActivity) { { mainActivity.isBetaExpired() } }
            ),
            baroCalManager = mainActivity.baroCalManager
        )
    }
}
