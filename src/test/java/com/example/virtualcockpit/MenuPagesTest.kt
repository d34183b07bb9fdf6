/*
 * Renders InstrumentPanel on its own inside a plain ComponentActivity, driven by a mutable
 * InstrumentState and by InstrumentCallbacks whose lambdas only record what reached them.
 * compose() sets the content once; show() swaps the state and lets recomposition run; taps and
 * text entry go through semantics actions from the support helpers. Because no callback changes
 * the state, a page stays open after its buttons are pressed, and the assertions compare the
 * recorded call log and CAL values with what each page is meant to emit.
 */
package com.example.virtualcockpit

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The menu and its pages, as InstrumentPanel shows them from the InstrumentState flags.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w780dp-h360dp-land")
class MenuPagesTest {
    /**
     * Labels of the callbacks that fired, in order.
     */
    private val calls = mutableListOf<String>()
    /**
     * One entry per CAL press, destructured by the tests as offset, slope and elevation.
     */
    private val cals = mutableListOf<Triple<Float, Float, Float>>()
    /**
     * Builds a callback that only appends its label.
     */
    private fun rec(name: String): () -> Unit = { calls += name }

    /**
     * isBetaExpired returns false, so the panel is drawn in place of the expired screen.
     */
    private val callbacks = InstrumentCallbacks(
        onMenuDismiss = rec("menu ✕"),
        onInstructionsTap = rec("INSTRUCTIONS"), onInstructionsDismiss = rec("instructions ✕"),
        onTheoryTap = rec("THEORY"), onTheoryDismiss = rec("theory ✕"),
        onHelpTap = rec("HELP"), onHelpDismiss = rec("help ✕"),
        onCalibrateTap = rec("CALIBRATE"), onCalibrateDismiss = rec("calibrate ✕"),
        onCalibrateCal = { o, s, e -> cals += Triple(o, s, e) },
        onDataTap = rec("DATA"), onDataDismiss = rec("data ✕"),
        onCalStatusTap = rec("CAL STATUS"), onCalStatusDismiss = rec("calStatus ✕"),
        onCalStatusLongPress = rec("calStatus long"),
        onAboutTap = rec("ABOUT"), onAboutDismiss = rec("about ✕"),
        isBetaExpired = { false }
    )
    /**
     * Compose state, so assigning it recomposes any content that reads state.value.
     */
    private val state = mutableStateOf(InstrumentState())
    private lateinit var activity: ComponentActivity

    @Before
    fun start() {
        freshComposeDispatcher()
        // A bare ComponentActivity, so none of MainActivity's sensor, GPS or file logic runs.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    /**
     * Each call gets a fresh BaroCalManager unless the test supplies a prepared one.
     */
    private fun compose(s: InstrumentState, manager: BaroCalManager = BaroCalManager(activity)) {
        state.value = s
        // The lambda reads state.value, not s, so later show() calls reach the same content.
        activity.setContent { InstrumentPanel(state.value, callbacks, manager) }
        idle()
    }

    private fun show(s: InstrumentState) { state.value = s; idle() }

    // The text shown right after a DataRow label
    private fun valueOf(label: String) = texts().let { it[it.indexOf(label) + 1] }

    // Types into the index-th text field (0 = elevation, 1 = slope)
    private fun enter(index: Int, text: String) {
        // Only editable fields, in semantics order. index 0 and 1 rely on the elevation field
        // coming before the slope field.
        nodes().filter { SemanticsProperties.EditableText in it.config }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    // ISA pressure at a known elevation, computed independently of the app
    private fun isaMb(elevFt: Double, qnhMb: Double) = qnhMb * Math.pow(1 - (elevFt / 3.28084) / 44330, 5.255)

    @Test
    fun menuItemsReachTheirCallbacks() {
        compose(InstrumentState(showMenuPopup = true))
        val items = listOf("INSTRUCTIONS", "THEORY", "HELP", "CALIBRATE", "DATA", "CAL STATUS", "ABOUT")
        // Each click calls only its recorder, and the menu state never changes, so all items stay
        // tappable in turn.
        items.forEach(::click)
        click("✕")
        assertEquals(items + "menu ✕", calls)
    }

    @Test
    fun textPagesShowTheirTextAndDismissThemselves() {
        // Composed once with no page open; each page is then opened by swapping the state.
        compose(InstrumentState())
        listOf(
            Triple(InstrumentState(showInstructionsPage = true), listOf("Getting Started", "Screen Layout"), "instructions ✕"),
            Triple(InstrumentState(showTheoryPage = true), listOf("The Basic 6-Pack"), "theory ✕"),
            Triple(InstrumentState(showHelpPage = true), listOf("Airspeed Indicator (top left)"), "help ✕")
        ).forEach { (s, headers, dismiss) ->
            show(s)
            // On failure, the message lists the expected headers and everything on screen.
            assertTrue("$headers in ${texts()}", texts().containsAll(headers))
            // Exactly one close button, so click("✕") can only hit this page's own.
            assertEquals(1, texts().count { it == "✕" })
            click("✕")
            assertEquals(dismiss, calls.last())
        }
        // Only the three dismissals were called; showing a page triggers nothing.
        assertEquals(3, calls.size)
    }

    @Test
    fun calibrateCalComputesOffsetFromElevationAndSlope() {
        compose(InstrumentState(showCalibratePage = true, qnhPressureMb = 1013.25f, rawPressureMb = 990f, baroSlopeMb = 1.0f))
        // About 977.1 hPa at 1000 ft, so the first offset is about -12.9 hPa.
        val isa = isaMb(1000.0, 1013.25)
        enter(0, "1000")
        // The first CAL uses the state's slope of 1.0 because the slope field is still unedited.
        click("CAL")
        enter(1, "1.01")
        // With slope 1.01 the offset becomes about 977.1 - 999.9 ≈ -22.8 hPa, still at 1000 ft.
        click("CAL")
        assertEquals(2, cals.size)
        val (o1, s1, e1) = cals[0]
        assertEquals(isa - 990.0, o1.toDouble(), 0.01)
        assertEquals(1.0f, s1)
        assertEquals(1000f, e1)
        val (o2, s2, e2) = cals[1]
        assertEquals(isa - 1.01 * 990.0, o2.toDouble(), 0.01)
        assertEquals(1.01f, s2)
        assertEquals(1000f, e2)
        // CAL neither closes the page nor calls any other callback.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun calibrateIgnoresUnusableElevationAndDismisses() {
        compose(InstrumentState(showCalibratePage = true, rawPressureMb = 990f))
        click("CAL")            // empty elevation
        enter(0, "abc")
        click("CAL")            // not a number
        // Both an empty and a non-numeric elevation are dropped without calling onCalibrateCal.
        assertTrue(cals.isEmpty())
        click("✕")
        assertEquals(listOf("calibrate ✕"), calls)
    }

    @Test
    fun dataPageShowsStateValues() {
        compose(InstrumentState(showDataPage = true, rawPressureMb = 1002.5f, gpsSpeed = 87.25, hasGyroscope = false))
        // Raw pressure is shown with two decimals.
        assertEquals("1002.50", valueOf("RAW PRESSURE"))
        assertEquals("87.25", valueOf("GPS SPEED"))
        assertEquals("NO", valueOf("GYROSCOPE"))
        // The default state reports a magnetometer, so it reads YES.
        assertEquals("YES", valueOf("MAGNETOMETER"))
        click("✕")
        assertEquals(listOf("data ✕"), calls)
    }

    @Test
    fun calStatusShowsSummaryAndTakesLongPress() {
        val manager = BaroCalManager(activity)
        // Sixty accurate, slow samples at 1000 ft, one second apart, all meant to pass the
        // calibration gates.
        repeat(60) {
            manager.addSample(gpsAltFt = 1000.0, gpsLatDeg = 40.0, gpsAccuracyM = 5f, speedKph = 20f,
                rawPressureMb = 978f, slopeMb = 1f, qnhMb = 1013.25f, nowMs = 1_000_000L + it * 1000L)
        }
        compose(InstrumentState(showCalStatusPage = true), manager)
        val summary = manager.statusSummary()
        // The assertion message is the summary itself, so a failure shows it.
        assertTrue(summary, "t1n=60" in summary)
        assertTrue(summary, Regex("active=-?\\d+\\.\\d+").containsMatchIn(summary))
        assertTrue(screenText(), summary in screenText())
        // The long-press target is found by the summary text it shows.
        longClick(nodes().first { SemanticsActions.OnLongClick in it.config && "t1n=60" in it.text() })
        click("✕")
        assertEquals(listOf("calStatus long", "calStatus ✕"), calls)
    }

    @Test
    fun aboutPageShowsVersionAndDates() {
        compose(InstrumentState(showAboutPage = true, appVersion = "2.2.29",
            copyrightDate = "April 11, 2026", betaExpiryDate = "June 30, 2026"))
        // Each value is shown with its own prefix.
        assertTrue(texts().containsAll(listOf("Version 2.2.29", "Released April 11, 2026", "Beta expires June 30, 2026")))
        click("✕")
        assertEquals(listOf("about ✕"), calls)
    }
}
