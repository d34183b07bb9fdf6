/*
 * Composes InstrumentPanel in a plain ComponentActivity at a fixed landscape size, with callbacks
 * that only append a tag to log. Each test therefore checks which callbacks fired and in what
 * order. State sits in a mutableStateOf that launch seeds and update replaces, and the test lets
 * composition catch up before it asserts. Nodes are found by text and triggered through their
 * semantics actions rather than by touch.
 */
package com.example.virtualcockpit

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// InstrumentPanel composed as the program does, driven through its semantics.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w780dp-h360dp-land")
class InstrumentPanelTest {
    private val log = mutableListOf<String>()
    /**
     * Stays null unless onKollsmanChange runs, which the clear-entry test checks.
     */
    private var kollsmanSet: Float? = null
    /**
     * Read by the lambda on every call, so flipping it changes the result at the next
     * recomposition.
     */
    private var expired = false
    private val ui = mutableStateOf(InstrumentState())
    private val callbacks = InstrumentCallbacks(
        onSpeedUnitChange = { log += "unit$it" },
        onStartRecording = { log += "start" },
        onStopRecording = { log += "stop" },
        onOpenFiles = { log += "files" },
        onChangeFdrFolder = { log += "folder" },
        onToggleGpsHeading = { log += "gpsHeading" },
        onToggleGpsMotion = { log += "gpsMotion" },
        onKollsmanWindowTap = { log += "window" },
        onKollsmanKnobTap = { log += "knob" },
        onKollsmanChange = { kollsmanSet = it; log += "set" },
        onKollsmanStd = { log += "std" },
        onKollsmanUnitToggle = { log += "unitToggle" },
        onKollsmanPopupDismiss = { log += "dismiss" },
        isBetaExpired = { expired }
    )

    @Before
    fun policy() {
        freshComposeDispatcher()
        installPopupPolicy()
    }

    private fun launch(s: InstrumentState = InstrumentState()) {
        ui.value = s
        // setup() takes the activity through create, start and resume before content is set.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { InstrumentPanel(ui.value, callbacks, BaroCalManager(activity)) }
        idle()
    }

    private fun update(f: InstrumentState.() -> InstrumentState) {
        ui.value = ui.value.f()
        // The state write happens outside a composition, so the apply notification must be sent
        // for recomposition to be scheduled before idle().
        Snapshot.sendApplyNotifications()
        idle()
    }

    // The popup's clickable display boxes can carry a key's text ("1"); keypad keys come last.
    private fun key(label: String) {
        // last throws if no node matches and !! throws if the action has no lambda, so a missing
        // key fails the test.
        nodes().last { it.text() == label && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Slope 1 and offset 0 make the calibrated pressure equal the raw 980, the value the
     * typed-altitude test passes to kollsmanFromAltitude.
     */
    private fun popup(mode: Int = 1) = launch(InstrumentState(
        showKollsmanPopup = true, altimeterMode = mode, kollsmanUnit = 0,
        rawPressureMb = 980f, baroSlopeMb = 1f, baroOffsetMb = 0f))

    @Test
    fun betaExpiryIsRecheckedOnRecomposition() {
        expired = true
        launch()
        assertTrue("This Beta version of Virtual Cockpit has timed out." in texts())
        assertFalse("MENU" in texts())
        expired = false
        // Changing appVersion forces a recomposition so isBetaExpired is asked again.
        update { copy(appVersion = "9.9") }
        assertTrue("MENU" in texts())
        assertFalse(screenText().contains("timed out"))
    }

    @Test
    fun speedUnitButtons() {
        launch()
        listOf("KTS", "MPH", "KPH").forEach(::click)
        assertEquals(listOf("unit0", "unit1", "unit2"), log)
    }

    @Test
    fun fdrStartsAndStopShowsWhileRecording() {
        launch()
        click("FDR")
        assertEquals(listOf("start"), log)
        // The callbacks never change state, so the test sets isRecording itself to see the STOP
        // button.
        update { copy(isRecording = true) }
        assertTrue("STOP" in texts())
        assertFalse("FDR" in texts())
        click("STOP")
        assertEquals(listOf("start", "stop"), log)
    }

    @Test
    fun filesClickOpensAndLongPressChangesFolder() {
        launch()
        click("FILES")
        longClick(node("FILES"))
        assertEquals(listOf("files", "folder"), log)
    }

    @Test
    fun masterCautionShowsGpsStatus() {
        launch(InstrumentState(isGpsAvailable = true, isGpsEnabled = true))
        assertTrue("MC ✓" in texts())
        update { copy(isGpsAvailable = false) }
        assertTrue("MC ✗" in texts())
        update { copy(isGpsEnabled = false) }
        assertTrue("MC" in texts())
        assertFalse(texts().any { it.startsWith("MC ") })
    }

    @Test
    fun untextedTargetsInScreenOrder() {
        launch()
        val targets = untextedClickables()
        assertEquals(4, targets.size)
        // The expected log order is the order these untexted targets appear in the semantics tree.
        targets.forEach { it.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
        assertEquals(listOf("knob", "window", "gpsMotion", "gpsHeading"), log)
    }

    @Test
    fun kollsmanSetFromTypedAltitude() {
        popup()
        listOf("1", "0", "0", "0").forEach(::key)
        key("SET")
        assertEquals(listOf("set"), log)
        // The typed keys make 1000 ft; the result must match FlightMath within 0.01.
        assertEquals(FlightMath.kollsmanFromAltitude(1000f, 0, 980f)!!, kollsmanSet!!, 0.01f)
    }

    @Test
    fun kollsmanSetWithoutEntryOrAfterClearDoesNothing() {
        popup()
        key("SET")
        listOf("1", "2").forEach(::key)
        key("C")
        key("SET")
        assertTrue(log.isEmpty())
        assertNull(kollsmanSet)
    }

    @Test
    fun kollsmanStdUnitAndClose() {
        popup()
        // The unit key is labelled with the current unit, inHg for unit 0.
        key("STD"); key("inHg"); key("✕")
        assertEquals(listOf("std", "unitToggle", "dismiss"), log)
    }

    @Test
    fun kollsmanGpsModeIsReadOnly() {
        popup(mode = 0)
        assertTrue("GPS ALTITUDE" in texts())
        assertFalse("SET" in texts())
        // In GPS mode no digit key is clickable, yet the unit toggle still works.
        assertFalse(nodes().any { it.text() == "1" && SemanticsActions.OnClick in it.config })
        key("inHg")
        assertEquals(listOf("unitToggle"), log)
    }
}
