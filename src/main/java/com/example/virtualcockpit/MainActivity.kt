/*
 * Creates the sensor, GPS, barometer-calibration and recording helpers in onCreate. It restores
 * the saved pressure settings into both the Compose state and the sensor handler, then starts a
 * main-thread tick that refreshes the clock and GPS status every second. The panel reads the state
 * fields and changes them through the public methods; pressure settings are written to storage
 * only when saveKollsmanPrefs or saveBaroOffsetPref is called. GpsHandler is given onGpsFix as its
 * callback, which writes track points while recording and feeds the calibration manager. onDestroy
 * stops the tick, sensors, GPS and recorder in turn.
 */
package com.example.virtualcockpit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * The app's start: owns the sensor and GPS handlers, the barometer calibration,
 * the flight recorder and the saved settings, and hosts the instrument panel
 * ([MainScreen]), which reads the state below.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate and public so the panel code can reach them; reading any of them before
     * onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var sensorHandler: SensorHandler
    lateinit var gpsHandler: GpsHandler
    lateinit var baroCalManager: BaroCalManager
    /**
     * Registered in onCreate before the activity starts, which registerForActivityResult requires.
     */
    lateinit var folderPickerLauncher: ActivityResultLauncher<Uri?>
    private lateinit var kmlRecorder: KmlRecorder

    // ── Panel state ───────────────────────────────────────────────────────
    var speedUnit by mutableIntStateOf(0)
    /**
     * These are only preferences: fdrSnapshot also needs gpsHandler.isAvailable, and for heading a
     * GPS speed of at least 5.0, before it records GPS values.
     */
    var useGpsHeading by mutableStateOf(false)
    var useGpsMotion by mutableStateOf(false)
    var altimeterMode by mutableIntStateOf(1)          // 0 = GPS, 1 = QNH, 2 = QFE
    var qnhPressureMb by mutableFloatStateOf(FlightMath.STD_PRESSURE_MB)
    var qfePressureMb by mutableFloatStateOf(FlightMath.STD_PRESSURE_MB)
    var qnhAtQfeSetupMb by mutableFloatStateOf(FlightMath.STD_PRESSURE_MB)
    var kollsmanUnit by mutableIntStateOf(0)           // 0 = inHg, 1 = hPa
    var showKollsmanPopup by mutableStateOf(false)
    /**
     * With the slope this maps raw to calibrated pressure: CalibratePage sets offset = ISA
     * pressure − slope × raw, so raw 1010.00, slope 1 and ISA 1013.25 give 3.25.
     */
    var baroOffsetMb by mutableFloatStateOf(0f)
    var baroSlopeMb by mutableFloatStateOf(1f)
    /**
     * NaN means no reference elevation; it is stored and restored as NaN.
     */
    var refElevationFt by mutableFloatStateOf(Float.NaN)
    /**
     * Rewritten by tick once a second so anything reading it recomposes with the new time.
     */
    var currentTimeMillis by mutableLongStateOf(System.currentTimeMillis())

    // ── Menu and pages ────────────────────────────────────────────────────
    var showMenuPopup by mutableStateOf(false)
    var showInstructionsPage by mutableStateOf(false)
    var showTheoryPage by mutableStateOf(false)
    var showHelpPage by mutableStateOf(false)
    var showCalibratePage by mutableStateOf(false)
    var showDataPage by mutableStateOf(false)
    var showCalStatusPage by mutableStateOf(false)
    var showAboutPage by mutableStateOf(false)

    // Mirrors KmlRecorder.isRecording so the FDR button follows it
    private var recording by mutableStateOf(false)
    // Chosen log folder (tree URI); null means Downloads/VirtualCockpit
    private var folderUri: Uri? = null

    /**
     * Lazy because getSharedPreferences needs the activity's context, which is not ready while
     * fields initialize; loadPrefs makes the first read. The file name is BaroCalManager's, so
     * both use one store.
     */
    private val prefs by lazy { getSharedPreferences(BaroCalManager.PREFS_NAME, Context.MODE_PRIVATE) }
    private val tickHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms on the main thread; it dereferences gpsHandler, so it must not
     * run before onCreate assigns that, and onDestroy removes it to end the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            currentTimeMillis = System.currentTimeMillis()
            gpsHandler.refreshGpsStatus()
            tickHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: sensorHandler and baroCalManager must exist before loadPrefs pushes the
        // saved pressure, offset, slope and folder into them, and sensors register only after
        // those are set.
        sensorHandler = SensorHandler(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        gpsHandler = GpsHandler(getSystemService(Context.LOCATION_SERVICE) as LocationManager, ::onGpsFix)
        baroCalManager = BaroCalManager(this).apply { loadTier2(); loadSlopeTier2() }
        kmlRecorder = KmlRecorder(this, APP_VERSION)
        loadPrefs()
        sensorHandler.registerSensors()

        // A cancelled picker yields null and leaves the current folder unchanged.
        folderPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) onFolderPicked(uri)
        }
        // Any single grant, coarse alone included, starts GPS; refusing both disables it.
        val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { it }) gpsHandler.start() else gpsHandler.disable()
        }
        // Only an existing fine-location grant skips the prompt; with coarse alone the request is
        // shown again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsHandler.start()
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // The first tick runs synchronously so the clock and GPS status are current before the
        // first frame.
        tick.run()

        setContent { MainScreen(this).invoke() }
    }

    override fun onDestroy() {
        // The tick goes first so it cannot reach handlers being stopped; the recorder is closed
        // after GPS is stopped.
        tickHandler.removeCallbacks(tick)
        sensorHandler.unregisterSensors()
        gpsHandler.stop()
        kmlRecorder.close()
        super.onDestroy()
    }

    // ── Beta expiry and clock sync ────────────────────────────────────────

    // The beta ends with the last day of June 2026 ("June 30, 2026"), on the real clock.
    fun isBetaExpired(): Boolean = System.currentTimeMillis() >= BETA_END_MS

    /**
     * A missing auto-time setting counts as 0, that is, not synced.
     */
    fun isNetworkTimeSynced(): Boolean =
        Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1

    // ── Saved settings ────────────────────────────────────────────────────

    private fun loadPrefs() {
        qnhPressureMb = prefs.getFloat(PREF_QNH, FlightMath.STD_PRESSURE_MB)
        qfePressureMb = prefs.getFloat(PREF_QFE, FlightMath.STD_PRESSURE_MB)
        // Falls back to the QNH loaded just above, so it must stay after that line.
        qnhAtQfeSetupMb = prefs.getFloat(PREF_QNH_AT_QFE, qnhPressureMb)
        kollsmanUnit = prefs.getInt(PREF_KOLLSMAN_UNIT, 0)
        baroOffsetMb = prefs.getFloat(PREF_BARO_OFFSET, 0f)
        baroSlopeMb = prefs.getFloat(PREF_BARO_SLOPE, 1f)
        refElevationFt = prefs.getFloat(PREF_REF_ELEVATION, Float.NaN)
        folderUri = prefs.getString(PREF_FOLDER, null)?.let(Uri::parse)

        // The sensor starts on QNH because altimeterMode is not saved and begins at 1.
        sensorHandler.setKollsmanPressure(qnhPressureMb)
        sensorHandler.setBaroOffset(baroOffsetMb)
        sensorHandler.setBaroSlope(baroSlopeMb)
        baroCalManager.folderUri = folderUri
    }

    fun saveKollsmanPrefs() {
        // apply() writes asynchronously; altimeterMode is not among the saved values.
        prefs.edit()
            .putFloat(PREF_QNH, qnhPressureMb)
            .putFloat(PREF_QFE, qfePressureMb)
            .putFloat(PREF_QNH_AT_QFE, qnhAtQfeSetupMb)
            .putInt(PREF_KOLLSMAN_UNIT, kollsmanUnit)
            .apply()
    }

    fun saveBaroOffsetPref() {
        // onGpsFix changes offset and slope without calling this, so auto-calibrated values are
        // stored only when this is called.
        prefs.edit()
            .putFloat(PREF_BARO_OFFSET, baroOffsetMb)
            .putFloat(PREF_BARO_SLOPE, baroSlopeMb)
            .putFloat(PREF_REF_ELEVATION, refElevationFt)
            .apply()
    }

    // ── Flight recorder and log folder ────────────────────────────────────

    fun isRecording(): Boolean = recording

    fun startFdrRecording() {
        // recording copies the recorder's own flag, so if starting fails the FDR button does not
        // switch to STOP; a null folder leaves the location to the recorder.
        kmlRecorder.startRecording(folderUri)
        recording = kmlRecorder.isRecording
    }

    fun stopFdrRecording() {
        kmlRecorder.stopRecording()
        recording = false
    }

    private fun onFolderPicked(uri: Uri) {
        // A persistable grant keeps access to the tree after a restart, which the saved URI string
        // depends on.
        contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        prefs.edit().putString(PREF_FOLDER, uri.toString()).apply()
        folderUri = uri
        baroCalManager.folderUri = uri
    }

    // Opens the chosen log folder, else Downloads/VirtualCockpit, in the system file browser.
    fun openDownloadsFolder() {
        // A picked tree opens at its root document; otherwise a document URI on the
        // external-storage provider points at the Download subfolder of primary storage.
        val uri = folderUri?.let { DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it)) }
            ?: DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:Download/${BaroCalManager.VC_SUBFOLDER}")
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Without an app for the intent startActivity throws; the error becomes a toast instead of
        // a crash.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "No file browser: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // ── Per-fix work: the track point and the barometer calibration ──────

    private fun onGpsFix(timeMs: Long, latitude: Double, longitude: Double, altitudeM: Double, accuracyM: Float) {
        // Built at the moment of the fix, so the position is paired with the panel values current
        // then.
        if (recording) kmlRecorder.writeTrackPoint(timeMs, latitude, longitude, altitudeM, fdrSnapshot(timeMs))

        if (sensorHandler.hasPressure) {
            baroCalManager.addSample(
                gpsAltFt = FlightMath.metersToFeet(altitudeM),
                gpsLatDeg = latitude,
                gpsLonDeg = longitude,
                gpsAccuracyM = accuracyM,
                speedKph = (gpsHandler.speed * KTS_TO_KPH).toFloat(),
                rawPressureMb = sensorHandler.rawPressureMb,
                slopeMb = baroSlopeMb,
                qnhMb = qnhPressureMb
            )
            // Null results keep the current values; non-null ones go to both state and sensor so
            // display and altitude agree.
            baroCalManager.getActiveSlopeMb()?.let { baroSlopeMb = it; sensorHandler.setBaroSlope(it) }
            baroCalManager.getActiveOffsetMb()?.let { baroOffsetMb = it; sensorHandler.setBaroOffset(it) }
        }
    }

    // The values the panel shows, with the raw sensor values behind them.
    private fun fdrSnapshot(timeMs: Long): FdrSnapshot {
        val gps = gpsHandler
        val sensors = sensorHandler
        // Each GPS choice needs a current fix; at speed 4.9 with useGpsHeading on, the magnetic
        // heading is recorded.
        val gpsMotion = gps.isAvailable && useGpsMotion
        val gpsAlt = altimeterMode == 0 && gps.isAvailable
        val gpsHdg = useGpsHeading && gps.isAvailable && gps.speed >= 5.0
        // Without GPS the speed is recorded as zero rather than a stale value.
        val speed = if (gps.isAvailable) gps.speed else 0.0
        return FdrSnapshot(
            timestampMs = timeMs,
            heading = if (gpsHdg) gps.heading else sensors.magneticHeading,
            altitude = if (gpsAlt) gps.altitude else sensors.baroAltitude,
            altimeterMode = when (altimeterMode) { 0 -> "GPS"; 2 -> "QFE"; else -> "QNH" },
            speed = speed * when (speedUnit) { 1 -> KTS_TO_MPH; 2 -> KTS_TO_KPH; else -> 1.0 },
            speedUnit = when (speedUnit) { 1 -> "MPH"; 2 -> "KPH"; else -> "KTS" },
            bankAngle = if (gpsMotion) gps.bankAngle else sensors.sensorRoll,
            pitch = if (gpsMotion) gps.pitch else sensors.sensorPitch,
            turnRate = if (gpsMotion) gps.turnRate else sensors.magneticTurnRate,
            turnRateSource = if (gpsMotion) "GPS" else "MAG",
            verticalSpeed = if (gpsAlt) gps.verticalSpeed else sensors.baroVerticalSpeed,
            totalG = sensors.totalG,
            lateralG = sensors.lateralG,
            rawPressureMb = sensors.rawPressureMb,
            baroOffsetMb = baroOffsetMb,
            qnhPressureMb = qnhPressureMb,
            qfePressureMb = qfePressureMb,
            sensorRoll = sensors.sensorRoll,
            sensorPitch = sensors.sensorPitch,
            magneticHeading = sensors.magneticHeading,
            compassError = sensors.compassError,
            phoneTiltAngle = sensors.phoneTiltAngle,
            rawAccelX = sensors.rawAccelX, rawAccelY = sensors.rawAccelY, rawAccelZ = sensors.rawAccelZ,
            gyroX = sensors.gyroX, gyroY = sensors.gyroY, gyroZ = sensors.gyroZ,
            rawMagX = sensors.rawMagX, rawMagY = sensors.rawMagY, rawMagZ = sensors.rawMagZ,
            rotQuatW = sensors.rotQuatW, rotQuatX = sensors.rotQuatX, rotQuatY = sensors.rotQuatY, rotQuatZ = sensors.rotQuatZ,
            gpsAccuracyM = gps.gpsAccuracyM,
            baroAltitude = sensors.baroAltitude,
            baroVerticalSpeed = sensors.baroVerticalSpeed,
            gpsFixAgeMs = System.currentTimeMillis() - timeMs,
            gpsSatsVisible = gps.satsVisible,
            gpsSatsUsed = gps.satsUsed,
            gpsStatusStr = gps.gpsStatusStr
        )
    }

    companion object {
        const val APP_VERSION = "2.2.29"
        /**
         * Midnight at the start of that day in the default time zone; isBetaExpired turns true at
         * that instant, so the whole previous day still counts.
         */
        private val BETA_END_MS = GregorianCalendar(2026, Calendar.JULY, 1).timeInMillis
        private const val KTS_TO_MPH = 1.15078
        private const val KTS_TO_KPH = 1.852
        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

        const val PREF_QNH = "kollsman_qnh_mb"
        const val PREF_QFE = "kollsman_qfe_mb"
        const val PREF_QNH_AT_QFE = "kollsman_qnh_at_qfe_setup_mb"
        const val PREF_KOLLSMAN_UNIT = "kollsman_unit"
        const val PREF_BARO_OFFSET = "baro_offset_mb"
        const val PREF_BARO_SLOPE = "baro_slope_mb"
        const val PREF_REF_ELEVATION = "baro_ref_elevation_ft"
        const val PREF_FOLDER = "log_folder_uri"
    }
}
