package com.example.virtualcockpit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, as the host does it: Robolectric launches MainActivity on a landscape phone;
 * its SensorManager and LocationManager shadows stand in for the device and get a few readings.
 * Prints the texts on screen and saves a screenshot to target/start-screen.png.
 * Not part of the test run; start it with:
 *   mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w780dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        // Installed before the activity is built, so its popups' recomposers get the policy.
        installPopupPolicy()
        // The sensors exist before MainActivity registers its listeners.
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD)
        // Granted before launch, so location updates can be requested at start.
        grantLocation()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        sendSensor(Sensor.TYPE_ACCELEROMETER, 9.7f, 0.8f, -1.2f)
        sendSensor(Sensor.TYPE_PRESSURE, 1001.5f)
        val now = System.currentTimeMillis()
        // Two fixes 1 s apart, 0.0004° north (about 44 m), with the bearing moving from 90° to
        // 93°.
        sendFix(now - 1000, 40.0, -105.0, 1600.0, speedMs = 45f, bearing = 90f)
        sendFix(now, 40.0004, -105.0, 1602.0, speedMs = 46f, bearing = 93f)

        println("── MainActivity's screen ──")
        println(screenText())
        val view = activity.window.decorView
        // The view is sized by setup(); the NATIVE graphics mode makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the directory the run starts in.
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
