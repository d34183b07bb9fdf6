/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through launch(), feeds
 * it shadowed sensor events, GPS fixes and permission results from the support helpers, then
 * checks the activity's fields, the files it writes to the public Downloads folder and the Compose
 * screen text. device() runs before every launch, so the Compose dispatcher is bound to this
 * test's Choreographer and the sensors exist before the activity starts. Several tests tear one
 * instance down and launch another in the same test, so the second instance must restore its state
 * from preferences the first one wrote.
 */
package com.example.virtualcockpit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.location.LocationManager
import android.os.Environment
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.pow

// MainActivity as the host launches it; Robolectric's sensor and location shadows are the device.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w780dp-h360dp-land")
class MainActivityTest {

    /**
     * The five sensor types whose listener registrations the first test checks. device() adds
     * exactly these to the shadow SensorManager.
     */
    private val sensorTypes = intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_PRESSURE, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * A getter, so the path is rebuilt on each use. FDR KML files and the CAL log are both
     * expected in this VirtualCockpit folder inside the public Downloads directory.
     */
    private val logDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VirtualCockpit")

    /**
     * Both steps come before any launch(). The listener checks in the first test depend on these
     * five sensors already being present.
     */
    @Before
    fun device() {
        freshComposeDispatcher()
        addSensors(*sensorTypes)
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so a
     * test can later pause, stop and destroy that same instance.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun startRegistersSensorsStartsGpsOncePermittedAndShowsTheBetaScreen() {
        // No location grant is given before this launch, so the activity has to ask for it.
        val activity = launch().get()
        sensorTypes.forEach { type ->
            assertTrue(shadowOf(sensorManager).hasListener(activity.sensorHandler, sensorManager.getDefaultSensor(type)))
        }
        // True only because device() added TYPE_PRESSURE.
        assertTrue(activity.sensorHandler.hasPressure)
        // Asked for the location permission; GPS waits for it
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Until a permission result arrives, GPS stays off.
        assertFalse(activity.gpsHandler.isEnabled)

        // The shadow grant and the explicit result callback are both supplied, so either one the
        // activity consults reports the permission as granted.
        grantLocation()
        // The result is delivered by calling the deprecated callback directly, which runs
        // synchronously on the test thread.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(activity.gpsHandler.isEnabled)
        // Enabled but with no fix yet: the status reads NO_FIX, while a refusal reads DISABLED
        // (next test).
        assertEquals("NO_FIX", activity.gpsHandler.gpsStatusStr)

        // Past June 30, 2026 the panel is replaced by the beta screen
        assertTrue(activity.isBetaExpired())
        assertTrue(screenText().contains("This Beta version of Virtual Cockpit has timed out."))
        // The expired screen replaces the panel, so the MENU button is not drawn at all.
        assertFalse(texts().contains("MENU"))
    }

    @Test
    fun refusedLocationDisablesGps() {
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Denial leaves GPS off and marks the status DISABLED, not NO_FIX.
        assertFalse(activity.gpsHandler.isEnabled)
        assertEquals("DISABLED", activity.gpsHandler.gpsStatusStr)
    }

    @Test
    fun kollsmanAndBaroSettingsAreRestoredAtTheNextStart() {
        val first = launch()
        first.get().apply {
            // Fields are assigned directly and then saved. saveKollsmanPrefs and
            // saveBaroOffsetPref each persist their own group, so both calls are needed.
            qnhPressureMb = 1020f; qfePressureMb = 990f; qnhAtQfeSetupMb = 1020f; kollsmanUnit = 1
            saveKollsmanPrefs()
            baroOffsetMb = 2.5f; baroSlopeMb = 1.01f; refElevationFt = 5280f
            saveBaroOffsetPref()
        }
        // A full teardown, so the next launch is a new instance that can only get these values
        // back from storage.
        first.pause().stop().destroy()

        val activity = launch().get()
        assertEquals(1020f, activity.qnhPressureMb)
        assertEquals(990f, activity.qfePressureMb)
        assertEquals(1, activity.kollsmanUnit)
        // altimeterMode is never assigned before saving, so this pins the value that the restore
        // path produces.
        assertEquals(1, activity.altimeterMode)
        assertEquals(5280f, activity.refElevationFt)
        assertEquals(2.5f, activity.sensorHandler.baroOffsetMb)
        assertEquals(1.01f, activity.sensorHandler.baroSlopeMb)
        // The barometer reads against the restored QNH with the restored offset and slope
        sendSensor(Sensor.TYPE_PRESSURE, 1000f)
        // Slope multiplies and offset adds: 1.01 × 1000 + 2.5 = 1012.5 hPa corrected, converted to
        // feet against the restored QNH of 1020.
        assertEquals(FlightMath.baroAltitudeFt(1.01f * 1000f + 2.5f, 1020f), activity.sensorHandler.baroAltitude, 1e-6)
    }

    @Test
    fun fdrRecordsOneTrackPointPerFixAndDiscardsAnEmptyRecording() {
        // The grant comes before launch, so GPS is running from the start and the fixes below
        // reach the recorder.
        grantLocation()
        val activity = launch().get()
        activity.startFdrRecording()
        activity.stopFdrRecording()
        // Stopping a recording that received no fix leaves no .kml file behind.
        assertTrue(logDir.listFiles().orEmpty().none { it.name.endsWith(".kml") })

        // speedUnit 1 is the unit whose label the KML shows as MPH.
        activity.speedUnit = 1
        activity.startFdrRecording()
        assertTrue(activity.isRecording())
        val now = System.currentTimeMillis()
        // Each sendFix advances the fake clock 1 s before and 100 ms after the fix, so both fixes
        // get past location throttling.
        sendFix(now - 1000, 40.0, -105.0, 1600.0, speedMs = 10f)
        sendFix(now, 40.001, -105.0, 1605.0, speedMs = 10f)
        activity.stopFdrRecording()
        assertFalse(activity.isRecording())

        // single() also requires that exactly one FDR file exists.
        val kml = logDir.listFiles()!!.single { it.name.startsWith("FDR_VirtualCockpit_") }.readText()
        assertEquals(2, Regex("<gx:coord>").findAll(kml).count())
        // KML coordinates are ordered longitude, latitude, altitude.
        assertTrue(kml.contains("<gx:coord>-105.0 40.001 1605.0</gx:coord>"))
        // Speed in the chosen unit, altimeter mode and turn source as the panel shows them
        assertTrue(kml.contains(" | QNH | ${"%.1f".format(FlightMath.msToKnots(10.0) * 1.15078)} | MPH | "))
        // The closing tag proves the file was finalised on stop.
        assertTrue(kml.trimEnd().endsWith("</kml>"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FDR saved"))
    }

    @Test
    fun filesOpensTheLogFolderAndThePickedFolderIsKept() {
        val activity = launch().get()
        activity.openDownloadsFolder()
        val downloads = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, downloads.action)
        // With no folder picked, the view intent targets the VirtualCockpit folder under Download
        // on primary storage.
        assertEquals("primary:Download/VirtualCockpit", DocumentsContract.getDocumentId(downloads.data))

        // Long press on FILES: the system folder picker
        activity.folderPickerLauncher.launch(null)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Flights")
        // Hands the picked tree to the launcher's result callback as if the user had chosen it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The picked tree is held by baroCalManager, and openDownloadsFolder then opens it in
        // place of the default.
        assertEquals(tree, activity.baroCalManager.folderUri)
        activity.openDownloadsFolder()
        assertEquals("primary:Flights", DocumentsContract.getDocumentId(shadowOf(activity).nextStartedActivity.data))

        // Kept for the next start
        assertEquals(tree, launch().get().baroCalManager.folderUri)
    }

    @Test
    fun fixesFeedTheAutoCalibrationWhoseOffsetTheBarometerThenUses() {
        grantLocation()
        val activity = launch().get()
        // A raw pressure is set first, so every following fix can be paired with a reading of 980
        // hPa.
        sendSensor(Sensor.TYPE_PRESSURE, 980f)
        val start = System.currentTimeMillis()
        // Exactly one Tier 1 of slow, accurate fixes at 300 m, one second apart.
        repeat(BaroCalManager.TIER1_SIZE) { i -> sendFix(start + i * 1000L, 40.0, -105.0, 300.0, speedMs = 2f) }

        // ISA pressure at 300 m under standard QNH is about 977.73 hPa, so the expected offset is
        // about -2.27 hPa.
        val expected = (1013.25 * (1 - 300.0 / 44330.0).pow(5.255) - 980.0).toFloat()
        assertEquals(expected, activity.baroOffsetMb, 0.01f)
        // The activity passes the computed offset on to the sensor handler used for altitude.
        assertEquals(activity.baroOffsetMb, activity.sensorHandler.baroOffsetMb)
        // The hourly CAL log went to the log folder, the tiers to the preferences
        assertTrue(File(logDir, BaroCalManager.CAL_LOG_FILENAME).readText().contains("offset="))
        val prefs = app.getSharedPreferences(BaroCalManager.PREFS_NAME, Context.MODE_PRIVATE)
        // Tier 2 is stored in preferences as a string.
        assertNotNull(prefs.getString(BaroCalManager.PREF_TIER2_BUFFER, null))
        // A new instance reloads Tier 2, which holds one entry after one full Tier 1.
        assertEquals(1, launch().get().baroCalManager.getTier2EntryCount())
    }

    @Test
    fun gpsIsUsedWhenAvailableAndTheAltimeterLeavesGpsModeWhenItIsLost() {
        grantLocation()
        val activity = launch().get()
        // Before any fix, neither heading nor motion comes from GPS.
        assertFalse(activity.useGpsHeading || activity.useGpsMotion)
        sendFix(System.currentTimeMillis(), 40.0, -105.0, 1600.0)
        assertTrue(activity.useGpsHeading && activity.useGpsMotion)

        // Mode 0 is set so that the change to 1 on provider loss can be seen.
        activity.altimeterMode = 0
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Lets the provider-disabled notification reach the activity through the main looper.
        idle()
        assertFalse(activity.gpsHandler.isAvailable)
        assertEquals(1, activity.altimeterMode)
    }

    @Test
    fun theClockTicksAndLeavingReleasesSensorsGpsAndTheRecording() {
        grantLocation()
        val controller = launch()
        val activity = controller.get()
        val before = activity.currentTimeMillis
        Thread.sleep(5)
        // The short sleep and the one-second idle together let the ticking clock publish a time
        // later than before.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(activity.currentTimeMillis > before)

        activity.startFdrRecording()
        sendFix(System.currentTimeMillis(), 40.0, -105.0, 1600.0)
        // Torn down while a recording is open and has one fix.
        controller.pause().stop().destroy()
        // Destruction unregisters every sensor listener and GPS listener, and finishes the open
        // KML file.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertTrue(logDir.listFiles()!!.single { it.name.endsWith(".kml") }.readText().trimEnd().endsWith("</kml>"))
    }
}
