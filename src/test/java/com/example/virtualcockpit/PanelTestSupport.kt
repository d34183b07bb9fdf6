/*
 * Helpers shared by the Robolectric tests. One group reaches the shadow SensorManager and
 * LocationManager to add sensors, send readings and simulate GPS fixes. The other group walks
 * every window's views to read Compose semantics and perform clicks. Device helpers advance the
 * paused main looper so posted work and throttled updates run; screen helpers idle after each
 * action so recomposition finishes before the next query. freshComposeDispatcher must run in each
 * test before any Compose content is set.
 */
package com.example.virtualcockpit

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.awaitCancellation
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

// Test support: the device through Robolectric's shadows, and the Compose screen through its semantics.

val app: Application get() = RuntimeEnvironment.getApplication()

// Popups loop on frame callbacks under Robolectric unless infinite operations are parked.
@OptIn(InternalComposeUiApi::class)
fun installPopupPolicy() {
    val policy = object : InfiniteAnimationPolicy {
        // Suspends until cancelled, so an infinite animation never asks for another frame.
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }
    // Every window recomposer created after this call gets the parking policy.
    WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(policy) }
}

// Compose's main dispatcher is one per JVM and keeps the Choreographer and the pending-dispatch flags
// of the test that first used it; Robolectric resets those between tests, so point it at this test's.
fun freshComposeDispatcher() {
    // Reflection on private fields, so the three field names must match AndroidUiDispatcher's
    // internals.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun set(name: String, value: Any) =
        AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.set(dispatcher, value)
    set("choreographer", Choreographer.getInstance())
    set("scheduledTrampolineDispatch", false)
    set("scheduledFrameDispatch", false)
}

/**
 * Runs everything already due on the main looper without moving the fake clock.
 */
fun idle() = ShadowLooper.idleMainLooper()

// Lets the fake clock run, so frames are drawn and throttled location updates pass.
fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

// ── The device ─────────────────────────────────────────────────────────────

val sensorManager: SensorManager get() = app.getSystemService(SensorManager::class.java)!!
val locationManager: LocationManager get() = app.getSystemService(LocationManager::class.java)!!

/**
 * Returns the created sensors. addSensor is what getDefaultSensor later finds.
 */
fun addSensors(vararg types: Int) = types.map { type ->
    ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }
}

fun sendSensor(type: Int, vararg values: Float) {
    // Throws if this type was never added through addSensors.
    val sensor = sensorManager.getDefaultSensor(type)!!
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build())
}

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Defaults describe a stationary fix heading north with 5 m accuracy.
 */
fun sendFix(timeMs: Long, lat: Double, lon: Double, altM: Double, speedMs: Float = 0f, bearing: Float = 0f, accuracyM: Float = 5f) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        time = timeMs; latitude = lat; longitude = lon; altitude = altM
        speed = speedMs; this.bearing = bearing; accuracy = accuracyM
    }
    // Advancing the fake clock first spaces successive fixes at least a second apart.
    idleFor(1000)
    // Taken after idling, so the fix's age matches the advanced clock.
    location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    shadowOf(locationManager).simulateLocation(location)
    // Lets the delivered fix be handled before the caller asserts.
    idleFor(100)
}

// ── The screen ─────────────────────────────────────────────────────────────

fun roots(): List<RootForTest> {
    val wm = WindowManagerGlobal.getInstance()
    val found = mutableListOf<RootForTest>()
    fun walk(v: View) {
        if (v is RootForTest) found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    // Every root view is walked, so popups in their own windows are included.
    wm.viewRootNames.forEach { name -> wm.getRootView(name)?.let(::walk) }
    return found
}

/**
 * true asks for merged semantics, so a clickable parent carries its children's text.
 */
fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

/**
 * Joins every text piece of the node; returns empty when it has none.
 */
fun SemanticsNode.text(): String =
    config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }.orEmpty()

fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

fun screenText(): String = texts().joinToString("\n")

/**
 * Needs an exact text match and a click action; throws if no node has both.
 */
fun node(text: String): SemanticsNode = nodes().first { it.text() == text && SemanticsActions.OnClick in it.config }

fun click(text: String) {
    node(text).config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

fun longClick(node: SemanticsNode) {
    // Throws if the node has no long-click action.
    node.config[SemanticsActions.OnLongClick].action!!.invoke()
    idle()
}

// Clickable areas with no text of their own (the knob, the Kollsman window, the source boxes), in screen order.
fun untextedClickables(): List<SemanticsNode> =
    nodes().filter { SemanticsActions.OnClick in it.config && it.text().isEmpty() }
