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
internal class MainActivityOnCreateClosure3x2x1(private val mainActivity: MainActivity) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Re-runs whenever GPS availability changes
        LaunchedEffect(
            mainActivity.gpsHandler.isAvailable(),
            remember(mainActivity) { MainActivityOnCreateClosure3x2x1x1x1(mainActivity) }
        )

        // Determine effective turn rate (GPS if useGpsMotion, else magnetic)
        val effectiveTurnRate = if (mainActivity.gpsHandler.isAvailable() && mainActivity.useGpsMotion)
            mainActivity.gpsHandler.turnRate else mainActivity.sensorHandler.magneticTurnRate

        // Determine effective altitude for altimeter (merged Kollsman —
        // GPS data only feeds when altimeter mode 0 is active AND GPS is on).
        val useGpsAlt = mainActivity.altimeterMode == 0 && mainActivity.gpsHandler.isAvailable()

        // Effective heading source (pure: no side-effects).
        // GPS heading is only used at a speed of 5 or more; below that the
        // magnetic heading is used.
        val useGpsHdg = mainActivity.useGpsHeading && mainActivity.gpsHandler.isAvailable() &&
                mainActivity.gpsHandler.speed >= 5.0

        val effectiveHeading = if (useGpsHdg) mainActivity.gpsHandler.heading
                               else mainActivity.sensorHandler.magneticHeading

        // Determine effective values
        val effectiveSpeed = if (mainActivity.gpsHandler.isAvailable()) mainActivity.gpsHandler.speed else 0.0
        val effectiveBank = if (mainActivity.gpsHandler.isAvailable() && mainActivity.useGpsMotion)
            mainActivity.gpsHandler.bankAngle else mainActivity.sensorHandler.sensorRoll
        val effectivePitch = if (mainActivity.gpsHandler.isAvailable() && mainActivity.useGpsMotion)
            mainActivity.gpsHandler.pitch else mainActivity.sensorHandler.sensorPitch
        val effectiveAltitude = if (useGpsAlt) mainActivity.gpsHandler.altitude else mainActivity.sensorHandler.baroAltitude
        val effectiveVs = if (useGpsAlt) mainActivity.gpsHandler.verticalSpeed else mainActivity.sensorHandler.baroVerticalSpeed

        // G-loads
        val gTotal = mainActivity.sensorHandler.totalG
        val gLateral = mainActivity.sensorHandler.lateralG

        val currentTime = mainActivity.currentTimeMillis
        val timeSynced = mainActivity.isNetworkTimeSynced()

        // ── Compact DEBUG state strings ──
        // Source tags for the HDG and MOT columns.
        val hdgSrcTag = when {
            mainActivity.useGpsHeading && useGpsHdg -> "GPS"
            mainActivity.useGpsHeading && mainActivity.gpsHandler.isAvailable() -> "AUTO"
            mainActivity.sensorHandler.compassError -> "ERR"
            else -> "MAG"
        }
        val motSrcTag = if (mainActivity.gpsHandler.isAvailable() && mainActivity.useGpsMotion) "GPS" else "MAG"

        InstrumentPanel(
            state = InstrumentState(
                appVersion = "2.2.29",
                appReleaseDate = "April 11, 2026",
                betaDeadline = "June 30, 2026",
                speed = effectiveSpeed,
                bankDeg = effectiveBank,
                pitchDeg = effectivePitch,
                turnRateDps = effectiveTurnRate,
                headingDeg = effectiveHeading,
                altitudeFt = effectiveAltitude,
                vsRateFpm = effectiveVs,
                gTotal = gTotal,
                gLateral = gLateral,
                currentTime = currentTime,
                timeSynced = timeSynced,
                headingSrcTag = hdgSrcTag,
                motionSrcTag = motSrcTag,
                speedUnit = mainActivity.speedUnit,
                gpsAvailable = mainActivity.gpsHandler.isAvailable(),
                gpsEnabled = mainActivity.gpsHandler.isEnabled(),
                useGpsHeading = mainActivity.useGpsHeading,
                useGpsMotion = mainActivity.useGpsMotion,
                altimeterMode = mainActivity.altimeterMode,
                qnhPressureMb = mainActivity.qnhPressureMb,
                qfePressureMb = mainActivity.qfePressureMb,
                kollsmanUnit = mainActivity.kollsmanUnit,
                showKollsmanPopup = mainActivity.showKollsmanPopup,
                // Baro diagnostics
                baroPressureMb = mainActivity.sensorHandler.rawPressureMb,
                baroOffsetMb = mainActivity.baroOffsetMb,
                baroSlopeMb = mainActivity.baroSlopeMb,
                hasAccel = mainActivity.sensorHandler.hasAccelerometer,
                hasRotationVector = mainActivity.sensorHandler.hasRotationVector,
                hasPressure = mainActivity.sensorHandler.hasPressure,
                hasGyro = mainActivity.sensorHandler.hasGyroscope,
                hasMag = mainActivity.sensorHandler.hasMagnetometer,
                refElevationFt = mainActivity.refElevationFt,
                // RAW sensor data
                rawAccelX = mainActivity.sensorHandler.accelX,
                rawAccelY = mainActivity.sensorHandler.accelY,
                rawAccelZ = mainActivity.sensorHandler.accelZ,
                rawRoll = mainActivity.sensorHandler.sensorRoll,
                rawPitch = mainActivity.sensorHandler.sensorPitch,
                rawTiltAngle = mainActivity.sensorHandler.phoneTiltAngle,
                rawMagHeading = mainActivity.sensorHandler.magneticHeading,
                rawTurnRate = mainActivity.sensorHandler.magneticTurnRate,
                rawCompassError = mainActivity.sensorHandler.compassError,
                rawBaroAlt = mainActivity.sensorHandler.baroAltitude,
                rawBaroVs = mainActivity.sensorHandler.baroVerticalSpeed,
                gpsGs = mainActivity.gpsHandler.speed,
                gpsTrack = mainActivity.gpsHandler.heading,
                gpsAlt = mainActivity.gpsHandler.altitude,
                gpsTurnRate = mainActivity.gpsHandler.turnRate,
                gpsBank = mainActivity.gpsHandler.bankAngle,
                gpsPitch = mainActivity.gpsHandler.pitch,
                gpsVs = mainActivity.gpsHandler.verticalSpeed,
                // Expanded FDR DATA raw sensor rows
                rawRawAccelX = mainActivity.sensorHandler.rawAccelX,
                rawRawAccelY = mainActivity.sensorHandler.rawAccelY,
                rawRawAccelZ = mainActivity.sensorHandler.rawAccelZ,
                gyroRawX = mainActivity.sensorHandler.gyroX,
                gyroRawY = mainActivity.sensorHandler.gyroY,
                gyroRawZ = mainActivity.sensorHandler.gyroZ,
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
                onToggleSpeedUnit = remember(mainActivity) { { unit: Int -> mainActivity.speedUnit = unit  } },
                onStartFlightLog = remember(mainActivity) { { mainActivity.startFdrRecording() } },
                onStopFlightLog = remember(mainActivity) { { mainActivity.stopFdrRecording() } },
                onOpenDownloads = remember(mainActivity) { { mainActivity.openDownloadsFolder() } },
                onPickFolder = remember(mainActivity) { { mainActivity.folderPickerLauncher.launch(null) } },
                // GPS heading toggle (ignored if GPS unavailable)
                onToggleGpsHeading = remember(mainActivity) { { if (mainActivity.gpsHandler.isAvailable()) mainActivity.useGpsHeading = !mainActivity.useGpsHeading } },
                // GPS motion toggle (ignored if GPS unavailable)
                onToggleGpsMotion = remember(mainActivity) { { if (mainActivity.gpsHandler.isAvailable()) mainActivity.useGpsMotion = !mainActivity.useGpsMotion } },
                // Merged Kollsman: 3-way cycle when GPS available, 2-way when not
                onToggleAltimeterMode = remember(mainActivity) { {
                    val oldMode = mainActivity.altimeterMode
                    val newMode = when {
                        oldMode == 1 && mainActivity.gpsHandler.isAvailable() -> 0
                        oldMode == 1 -> 2
                        oldMode == 0 -> 2
                        else -> 1
                    }
                    mainActivity.altimeterMode = newMode
                    when (newMode) {
                        1 -> mainActivity.sensorHandler.setKollsmanPressure(mainActivity.qnhPressureMb)
                        2 -> mainActivity.sensorHandler.setKollsmanPressure(mainActivity.qfePressureMb)
                    }
                } },
                // Kollsman popup show/hide
                onShowKollsmanPopup = remember(mainActivity) { { mainActivity.showKollsmanPopup = true } },
                onKollsmanAdjustment = remember(mainActivity) { { pressureMb: Float ->
                    when (mainActivity.altimeterMode) {
                        1 -> {
                            // QNH: preserve the constant delta between displayed QNH and QFE.
                            // Moving the Kollsman shifts QNH; QFE shifts by the same delta.
                            val delta = pressureMb - mainActivity.qnhAtQfeSetupMb
                            mainActivity.qfePressureMb = mainActivity.qfePressureMb + delta
                            mainActivity.qnhAtQfeSetupMb = pressureMb
                            mainActivity.qnhPressureMb = pressureMb
                            mainActivity.sensorHandler.setKollsmanPressure(pressureMb)
                            mainActivity.saveKollsmanPrefs()
                        }
                        2 -> {
                            // QFE: Kollsman overrides the QFE value directly
                            mainActivity.qfePressureMb = pressureMb
                            // Invalidate precision tracking
                            mainActivity.qnhAtQfeSetupMb = mainActivity.qnhPressureMb
                            mainActivity.sensorHandler.setKollsmanPressure(pressureMb)
                            mainActivity.saveKollsmanPrefs()
                        }
                    }
                } },
                onKollsmanReset = remember(mainActivity) { { when (mainActivity.altimeterMode) {
                    1 -> {
                        val delta = 1013.25f - mainActivity.qnhAtQfeSetupMb
                        mainActivity.qfePressureMb = mainActivity.qfePressureMb + delta
                        mainActivity.qnhAtQfeSetupMb = 1013.25f
                        mainActivity.qnhPressureMb = 1013.25f
                        mainActivity.sensorHandler.setKollsmanPressure(1013.25f)
                        mainActivity.saveKollsmanPrefs()
                    }
                    2 -> {
                        val rawP = mainActivity.sensorHandler.rawPressureMb
                        mainActivity.qfePressureMb = rawP
                        // Invalidate precision tracking
                        mainActivity.qnhAtQfeSetupMb = mainActivity.qnhPressureMb
                        mainActivity.sensorHandler.setKollsmanPressure(rawP)
                        mainActivity.saveKollsmanPrefs()
                    }
                } } },
                // Kollsman unit toggle
                onToggleKollsmanUnit = remember(mainActivity) { {
                    mainActivity.kollsmanUnit = if (mainActivity.kollsmanUnit == 0) 1 else 0
                    mainActivity.saveKollsmanPrefs()
                } },
                onDismissKollsmanPopup = remember(mainActivity) { { mainActivity.showKollsmanPopup = false } },
                // ── Menu / navigation ──
                onShowMenuPopup = remember(mainActivity) { { mainActivity.showMenuPopup = true } },
                onDismissMenuPopup = remember(mainActivity) { { mainActivity.showMenuPopup = false } },
                onShowInstructions = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showInstructionsPage = true } },
                onDismissInstructions = remember(mainActivity) { { mainActivity.showInstructionsPage = false } },
                onShowTheory = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showTheoryPage = true } },
                onDismissTheory = remember(mainActivity) { { mainActivity.showTheoryPage = false } },
                onShowHelp = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showHelpPage = true } },
                onDismissHelp = remember(mainActivity) { { mainActivity.showHelpPage = false } },
                onShowCalibrate = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showCalibratePage = true } },
                onDismissCalibrate = remember(mainActivity) { { mainActivity.showCalibratePage = false } },
                onBaroCalibrate = remember(mainActivity) { { offset: Float, slope: Float, ref: Float ->
                    mainActivity.baroOffsetMb = offset
                    mainActivity.baroSlopeMb = slope
                    mainActivity.refElevationFt = ref
                    mainActivity.sensorHandler.setBaroOffset(offset)
                    mainActivity.sensorHandler.setBaroSlope(slope)
                    mainActivity.saveBaroOffsetPref()
                } },
                onShowData = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showDataPage = true } },
                onDismissData = remember(mainActivity) { { mainActivity.showDataPage = false } },
                onShowCalStatus = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showCalStatusPage = true } },
                onDismissCalStatus = remember(mainActivity) { { mainActivity.showCalStatusPage = false } },
                onRecalibrate = remember(mainActivity) { { mainActivity.showCalStatusPage = false; mainActivity.showCalibratePage = true } },
                onShowAbout = remember(mainActivity) { { mainActivity.showMenuPopup = false; mainActivity.showAboutPage = true } },
                onDismissAbout = remember(mainActivity) { { mainActivity.showAboutPage = false } },
                // Re-evaluate beta status live
                onRecheckBetaStatus = remember(mainActivity) { { mainActivity.isBetaExpired() } }
            ),
            baroCalManager = mainActivity.baroCalManager
        )
    }
}
