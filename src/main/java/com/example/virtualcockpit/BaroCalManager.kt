/*
 * Turns a stream of readings (GPS altitude, position, accuracy, speed, raw pressure, QNH and
 * current slope) into a barometric offset and a slope calibration. The entry point is addSample,
 * and both pipelines run from it. After shared pressure-range and speed gates, the offset pipeline
 * compares the standard-atmosphere pressure at GPS altitude with the slope-scaled raw pressure. It
 * pushes the difference into a 60-slot ring, saves the ring average to SharedPreferences once a
 * minute into a capped 60-entry history, and appends a log line hourly. The slope pipeline keeps
 * only points far enough apart and batches them by 60. It merges each batch into a saved point
 * list, fits corrected against raw pressure by least squares, and locks the slope after three
 * consecutive close fits. Call loadTier2 and loadSlopeTier2 before the first addSample, because a
 * later load replaces in-memory entries and any earlier save has already overwritten the stored
 * lists.
 */
package com.example.virtualcockpit

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * BaroCalManager
 *
 * Tracks barometric offset calibration samples and slope estimation
 * through Tier 1, 2, and 3 data collection and regression analysis.
 *
 * Tier 1: offset samples, rolling buffer, averaged when full.
 * Tier 2: 60 Tier 1 averages written to SharedPreferences at 1/min.
 * Tier 3: CAL_VirtualCockpit.log written once per hour to the log folder.
 *
 * Slope Tier 1: GPS position filtered points, 60 points buffered.
 * Slope Tier 2: slope Tier 1 buffers accumulated for regression.
 * Slope Tier 3: CAL_SLOPE_VirtualCockpit.log written to the log folder.
 */
class BaroCalManager(private val context: Context) {

    // ── Offset Tiers ──────────────────────────────────────────────────────────

    private val tier1Buffer = FloatArray(TIER1_SIZE) { Float.NaN }
    /**
     * Next write slot of the Tier 1 ring, which wraps back to 0 after TIER1_SIZE. tier1Count rises
     * to TIER1_SIZE and then stays there, and it is not persisted, so it restarts at zero with
     * each instance.
     */
    private var tier1Head = 0
    private var tier1Count = 0

    /**
     * Oldest entry first. addTier2Entry keeps the size at or below TIER2_SIZE by dropping from the
     * front.
     */
    private val tier2Buffer = ArrayDeque<Float>(TIER2_SIZE)

    /**
     * Both start at 0, so with epoch-millisecond times the first eligible sample passes the
     * interval check at once.
     */
    private var lastTier2WriteMs = 0L
    private var lastTier3WriteMs = 0L

    // Tree URI of the chosen log folder; without a writable folder logs go to Downloads.
    var folderUri: Uri? = null

    // ── Slope Tiers ───────────────────────────────────────────────────────────

    // GPS position since last accepted slope point
    private var lastSlopeLatM = Double.NaN
    /**
     * Last accepted slope position in metres (latitude and longitude scaled in addSample). All
     * three are NaN until the first point, and they are not saved, so the first point after a
     * restart is always accepted.
     */
    private var lastSlopeLonM = Double.NaN
    private var lastSlopeAltM = Double.NaN

    // Slope Tier 1: up to 60 accepted points
    data class SlopePoint(
        val gpsAltM: Double,
        val rawPressureMb: Float,
        val gpsAccuracyM: Float,
        val speedKph: Float,
        val timestampMs: Long
    )
    /**
     * Filled one accepted point at a time and emptied into slopeTier2Points each time it reaches
     * SLOPE_TIER1_SIZE.
     */
    private val slopeTier1Buffer = ArrayDeque<SlopePoint>(SLOPE_TIER1_SIZE)

    // Slope Tier 2: accumulates points across Slope Tier 1 buffers
    private val slopeTier2Points = ArrayDeque<SlopePoint>()

    // Slope regression result
    data class RegressionResult(
        val slope: Float,       // corrected hPa per raw hPa
        val offset: Float,      // hPa
        val r2: Float,          // fit quality
        val pressureRangeHpa: Float,
        val pointCount: Int
    )

    /**
     * Kept only in memory: after a restart, getSlopeSource reports "Manual" until a new regression
     * succeeds, unless a saved lock is restored.
     */
    private var lastRegressionResult: RegressionResult? = null
    /**
     * The stability count and the previous slope persist across regressions so that
     * checkSlopeLocking can detect consecutive close fits.
     */
    private var stableRegressionCount = 0
    private var previousRegressionSlope = Float.NaN
    /**
     * Once true, the slope pipeline in addSample stops running and checkSlopeLocking returns
     * early. Only loadSlopeTier2 and checkSlopeLocking set it, and no shown code clears it.
     */
    private var slopeLocked = false
    private var lockedSlopeMb = Float.NaN

    // ── Companion ─────────────────────────────────────────────────────────────

    companion object {
        const val VC_SUBFOLDER = "VirtualCockpit"
        const val CAL_LOG_FILENAME = "CAL_VirtualCockpit.log"
        const val PREFS_NAME = "VirtualCockpitPrefs"
        /**
         * All keys share the PREFS_NAME preferences file. The two buffer keys hold JSON arrays as
         * strings.
         */
        const val PREF_TIER2_BUFFER = "baro_cal_tier2_buffer"
        const val SLOPE_LOG_FILENAME = "CAL_SLOPE_VirtualCockpit.log"
        const val PREF_SLOPE_TIER2_BUFFER = "baro_slope_tier2_buffer"
        const val PREF_SLOPE_LOCKED = "baro_slope_locked"
        const val PREF_SLOPE_LOCKED_VALUE = "baro_slope_locked_value"

        // Offset tier sizes
        const val TIER1_SIZE = 60
        const val TIER2_SIZE = 60
        const val TIER2_INTERVAL_MS = 60_000L
        const val TIER3_INTERVAL_MS = 3_600_000L

        // Slope tier sizes
        const val SLOPE_TIER1_SIZE = 60
        /**
         * Used only as a multiplier for the save cap: 60 batches × 60 points = 3600 stored points.
         */
        const val SLOPE_TIER2_SIZE = 60

        // Minimum slope points before we trust the regression
        const val SLOPE_MIN_POINTS = 120
        // Minimum Tier 1 samples before a Tier 2 entry is written
        const val MIN_TIER1_SAMPLES = 30

        // GPS position independence threshold
        const val SLOPE_MIN_HORIZONTAL_M = 500f
        /**
         * A point qualifies if it moved at least 500 m horizontally or at least 20 m vertically
         * from the last accepted point; either one is enough.
         */
        const val SLOPE_MIN_VERTICAL_M = 20f

        // Regression quality gates
        const val SLOPE_MIN_PRESSURE_RANGE_HPA = 30f
        /**
         * Largest change between successive regression slopes that still counts as stable.
         */
        const val SLOPE_STABILITY_THRESHOLD = 0.001f
        const val SLOPE_LOCK_MIN_REGRESSIONS = 3      // consecutive stable regressions to lock
        const val RAW_PRESSURE_MIN_HPA = 850f
        const val RAW_PRESSURE_MAX_HPA = 1050f

        // Speed gate — hard limit for all calibration samples
        const val SLOPE_MAX_SPEED_KPH = 130f

        // GPS accuracy gate for slope calibration
        const val GPS_ACCURACY_LIMIT_SLOPE_M = 10f

        // GPS accuracy gate for offset calibration
        const val GPS_ACCURACY_LIMIT_OFFSET_M = 15f
    }

    // ── Offset Tier 1 ─────────────────────────────────────────────────────────

    private fun addTier1Sample(offsetMb: Float) {
        // Example: after 61 samples the head has wrapped to 1, so the 61st sample overwrote slot 0
        // and the oldest sample is gone.
        tier1Buffer[tier1Head] = offsetMb
        tier1Head = (tier1Head + 1) % TIER1_SIZE
        if (tier1Count < TIER1_SIZE) tier1Count++
    }

    /**
     * Returns null before any sample. It averages only the non-NaN slots, so with 30 samples the
     * result is their sum divided by 30, not by 60.
     */
    fun getTier1Average(): Float? {
        if (tier1Count == 0) return null
        var sum = 0f
        var count = 0
        for (v in tier1Buffer) { if (!v.isNaN()) { sum += v; count++ } }
        return if (count > 0) sum / count else null
    }

    fun getTier1SampleCount(): Int = tier1Count

    // ── Offset Tier 2 ─────────────────────────────────────────────────────────

    fun loadTier2() {
        // If nothing is stored, the in-memory buffer is left as it is.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_TIER2_BUFFER, null) ?: return
        // A malformed stored string empties the buffer rather than keeping a partial load.
        try {
            val arr = JSONArray(json)
            tier2Buffer.clear()
            for (i in 0 until arr.length()) tier2Buffer.addLast(arr.getDouble(i).toFloat())
        } catch (_: Exception) { tier2Buffer.clear() }
    }

    /**
     * Rewrites the whole array on every new entry. apply() commits asynchronously.
     */
    private fun saveTier2() {
        val arr = JSONArray()
        for (v in tier2Buffer) arr.put(v.toDouble())
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREF_TIER2_BUFFER, arr.toString()).apply()
    }

    private fun addTier2Entry(offsetMb: Float) {
        // With 60 entries stored, the oldest is dropped before the new one is appended.
        if (tier2Buffer.size >= TIER2_SIZE) tier2Buffer.removeFirst()
        tier2Buffer.addLast(offsetMb)
        saveTier2()
    }

    fun getTier2Average(): Float? {
        if (tier2Buffer.isEmpty()) return null
        return tier2Buffer.sum() / tier2Buffer.size
    }

    fun getTier2EntryCount(): Int = tier2Buffer.size

    /**
     * Returns null until 60 Tier 1 samples have arrived in this session, even when a restored Tier
     * 2 history exists. After that it prefers the Tier 2 average and falls back to the Tier 1
     * average.
     */
    fun getActiveOffsetMb(): Float? {
        if (tier1Count < TIER1_SIZE) return null
        return getTier2Average() ?: getTier1Average()
    }

    // ── Slope Tier 1 ──────────────────────────────────────────────────────────

    private fun shouldAddSlopePoint(gpsAltM: Double, latM: Double, lonM: Double): Boolean {
        // Altitude alone marks whether any point has been accepted yet, and the first point always
        // passes.
        if (lastSlopeAltM.isNaN()) return true
        // Planar approximation: a straight-line distance between positions already converted to
        // metres.
        val horizDelta = Math.hypot(latM - lastSlopeLatM, lonM - lastSlopeLonM)
        val vertDelta = Math.abs(gpsAltM - lastSlopeAltM)
        return horizDelta >= SLOPE_MIN_HORIZONTAL_M || vertDelta >= SLOPE_MIN_VERTICAL_M
    }

    private fun addSlopeTier1Point(point: SlopePoint, latM: Double, lonM: Double) {
        slopeTier1Buffer.addLast(point)
        lastSlopeLatM = latM
        lastSlopeLonM = lonM
        lastSlopeAltM = point.gpsAltM
    }

    fun getSlopeTier1Count(): Int = slopeTier1Buffer.size

    // ── Slope Tier 2 ──────────────────────────────────────────────────────────

    fun loadSlopeTier2() {
        // Restores the slope point list and the lock state from the same preferences file.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(PREF_SLOPE_TIER2_BUFFER, null) ?: return
        try {
            val arr = JSONArray(json)
            slopeTier2Points.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                slopeTier2Points.addLast(SlopePoint(
                    gpsAltM = obj.getDouble("alt"),
                    rawPressureMb = obj.getDouble("raw").toFloat(),
                    gpsAccuracyM = obj.getDouble("acc").toFloat(),
                    speedKph = obj.getDouble("spd").toFloat(),
                    timestampMs = obj.getLong("ts")
                ))
            }
        } catch (_: Exception) { slopeTier2Points.clear() }

        // Restore slope lock state
        if (prefs.getBoolean(PREF_SLOPE_LOCKED, false)) {
            // A stored lock flag without a stored value leaves the slope unlocked.
            val savedMb = prefs.getFloat(PREF_SLOPE_LOCKED_VALUE, Float.NaN)
            if (!savedMb.isNaN()) {
                slopeLocked = true
                lockedSlopeMb = savedMb
            }
        }
    }

    private fun saveSlopeTier2() {
        val arr = JSONArray()
        // Save at most the most recent 3600 points
        val maxPoints = SLOPE_TIER2_SIZE * SLOPE_TIER1_SIZE
        // Only the saved copy is capped: the in-memory list keeps growing, and each regression
        // uses every point in it.
        val pointsToSave = if (slopeTier2Points.size > maxPoints)
            slopeTier2Points.takeLast(maxPoints) else slopeTier2Points
        for (p in pointsToSave) {
            val obj = JSONObject()
            obj.put("alt", p.gpsAltM)
            obj.put("raw", p.rawPressureMb.toDouble())
            obj.put("acc", p.gpsAccuracyM.toDouble())
            obj.put("spd", p.speedKph.toDouble())
            obj.put("ts", p.timestampMs)
            arr.put(obj)
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREF_SLOPE_TIER2_BUFFER, arr.toString()).apply()
    }

    fun getSlopeTier2PointCount(): Int = slopeTier2Points.size

    fun getSlopeLocked(): Boolean = slopeLocked
    fun getLockedSlopeMb(): Float = lockedSlopeMb

    // ── Slope Regression ──────────────────────────────────────────────────────

    private fun runRegression(qnhMb: Float): RegressionResult? {
        // Copies the points so the fit runs on a snapshot. At least SLOPE_MIN_POINTS (120, i.e.
        // two full batches) are needed.
        val points = slopeTier2Points.toList()
        if (points.size < SLOPE_MIN_POINTS) return null

        // Convert GPS altitude to corrected pressure for each point
        // X = raw pressure, Y = corrected_pressure = qnhMb * (1 - alt/44330)^5.255
        val xy = points.mapNotNull { p ->
            val isaFactor = Math.pow(1.0 - (p.gpsAltM / FlightMath.HYPSOMETRIC_SCALE), FlightMath.HYPSOMETRIC_EXPONENT)
            // Points where the atmosphere factor is not positive are skipped, which can happen at
            // very high GPS altitude.
            if (isaFactor <= 0) return@mapNotNull null
            val correctedP = qnhMb * isaFactor
            Pair(p.rawPressureMb.toDouble(), correctedP)
        }

        // Checked again because skipped points may have dropped the count below the minimum.
        if (xy.size < SLOPE_MIN_POINTS) return null

        // The spread is measured on raw pressure. Fits over less than 30 hPa are rejected as too
        // narrow to give a reliable slope.
        val pressureRange = xy.maxOf { it.first } - xy.minOf { it.first }
        if (pressureRange < SLOPE_MIN_PRESSURE_RANGE_HPA) return null

        // Ordinary least squares
        val n = xy.size.toDouble()
        val sumX = xy.sumOf { it.first }
        val sumY = xy.sumOf { it.second }
        val sumXY = xy.sumOf { it.first * it.second }
        val sumX2 = xy.sumOf { it.first * it.first }

        // Denominator of the least-squares slope. It is zero when every raw pressure is equal.
        val denom = n * sumX2 - sumX * sumX
        if (Math.abs(denom) < 1e-10) return null

        // Worked example: points (900, 902) and (1000, 1002) give n=2, sumX=1900, sumY=1904,
        // sumXY=1813800 and sumX2=1810000. The denominator is 10000, the numerator is 10000, so
        // the slope is 1, and the offset is (1904 − 1900)/2 = 2.
        val slope = ((n * sumXY - sumX * sumY) / denom).toFloat()
        val offset = ((sumY - slope * sumX) / n).toFloat()

        // R² quality metric
        val yMean = sumY / n
        val ssTot = xy.sumOf { (it.second - yMean) * (it.second - yMean) }
        val ssRes = xy.sumOf {
            val pred = slope * it.first + offset
            (it.second - pred) * (it.second - pred)
        }
        // R² is 1 for a perfect fit. When every corrected pressure is identical it is reported as
        // 0.
        val r2 = if (ssTot > 0) (1 - ssRes / ssTot).toFloat() else 0f

        return RegressionResult(
            slope = slope,
            offset = offset,
            r2 = r2,
            pressureRangeHpa = pressureRange.toFloat(),
            pointCount = xy.size
        )
    }

    /**
     * Runs after each successful regression until the slope locks.
     */
    private fun checkSlopeLocking(result: RegressionResult) {
        if (slopeLocked) return

        // Check stability against previous slope
        if (!previousRegressionSlope.isNaN() &&
            Math.abs(result.slope - previousRegressionSlope) <= SLOPE_STABILITY_THRESHOLD) {
            // Example: slopes 1.0020, 1.0015, 1.0012 differ by 0.0005 and 0.0003, so the count
            // goes 1, 2, 3 and the slope locks at 1.0012.
            stableRegressionCount++
        } else {
            // The first regression, or any jump larger than the threshold, restarts the count at
            // 1.
            stableRegressionCount = 1
        }
        previousRegressionSlope = result.slope

        // Lock if stable enough
        if (stableRegressionCount >= SLOPE_LOCK_MIN_REGRESSIONS) {
            slopeLocked = true
            lockedSlopeMb = result.slope
            // The locked value is saved so that loadSlopeTier2 can restore it after a restart.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_SLOPE_LOCKED, true)
                .putFloat(PREF_SLOPE_LOCKED_VALUE, lockedSlopeMb)
                .apply()
        }
    }

    /**
     * Returns null when the slope is not locked and no regression has succeeded in this session.
     */
    fun getActiveSlopeMb(): Float? {
        if (slopeLocked) return lockedSlopeMb
        return lastRegressionResult?.slope
    }

    /**
     * "Manual" means neither a lock nor a regression result is available.
     */
    fun getSlopeSource(): String {
        return when {
            slopeLocked -> "Locked"
            lastRegressionResult != null -> "Regression"
            else -> "Manual"
        }
    }

    // ── Log Writing ───────────────────────────────────────────────────────────

    private val logDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Writes to the chosen document tree when it is writable, otherwise to Downloads. Any
     * exception drops the line.
     */
    private fun appendToFile(filename: String, line: String) {
        try {
            val treeUri = folderUri
            val tree = if (treeUri != null) DocumentFile.fromTreeUri(context, treeUri) else null
            if (tree == null || !tree.canWrite()) {
                // No writable folder — fall back to Downloads/VirtualCockpit
                appendToDownloadsFolder(filename, line)
                return
            }
            // Finds the file or creates it. If creation fails, the line is dropped.
            val file = tree.findFile(filename) ?: tree.createFile("text/plain", filename) ?: return
            // Mode "wa" opens the file for write in append mode, so each call adds to the end of
            // the file.
            context.contentResolver.openOutputStream(file.uri, "wa")?.use { out ->
                out.write(line.toByteArray())
            }
        } catch (_: Exception) {}
    }

    /**
     * Creates Downloads/VirtualCockpit if it is missing and appends the line to a file with the
     * given name there.
     */
    private fun appendToDownloadsFolder(filename: String, line: String) {
        try {
            val dl = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS)
            val subFolder = File(dl, VC_SUBFOLDER)
            if (!subFolder.exists()) subFolder.mkdirs()
            val file = File(subFolder, filename)
            file.appendText(line)
        } catch (_: Exception) {}
    }

    private fun writeOffsetLogEntry(
        nowMs: Long,
        offsetMb: Float,
        rawPressureMb: Float,
        gpsAltFt: Double,
        gpsAccuracyM: Float,
        speedKph: Float,
        qnhMb: Float,
        slopeUsedMb: Float
    ) {
        // The timestamp comes from the sample's nowMs, so tests that pass their own times produce
        // matching log times.
        val timestamp = logDateFormat.format(Date(nowMs))
        val line = buildString {
            append(timestamp)
            append(" | offset=${"%.3f".format(offsetMb)}")
            append(" | raw=${"%.2f".format(rawPressureMb)}")
            append(" | gpsAltFt=${"%.1f".format(gpsAltFt)}")
            append(" | gpsAccM=${"%.1f".format(gpsAccuracyM)}")
            append(" | speed=${"%.1f".format(speedKph)}")
            append(" | qnh=${"%.2f".format(qnhMb)}")
            append(" | slope=${"%.5f".format(slopeUsedMb)}")
            append(" | t1avg=${getTier1Average()?.let { "%.3f".format(it) } ?: "---"}")
            append(" | t2avg=${getTier2Average()?.let { "%.3f".format(it) } ?: "---"}")
            append(" | t1n=${tier1Count}")
            append(" | t2n=${tier2Buffer.size}")
            append("\n")
        }
        appendToFile(CAL_LOG_FILENAME, line)
    }

    private fun writeSlopeLogEntry(result: RegressionResult, locked: Boolean) {
        // Uses the current wall clock, not the sample time.
        val timestamp = logDateFormat.format(Date())
        val line = buildString {
            append(timestamp)
            append(" | slope=${"%.5f".format(result.slope)}")
            append(" | offset=${"%.3f".format(result.offset)}")
            append(" | r2=${"%.4f".format(result.r2)}")
            append(" | pressureRange=${"%.2f".format(result.pressureRangeHpa)}")
            append(" | points=${result.pointCount}")
            append(" | locked=$locked")
            append(" | stableCount=$stableRegressionCount")
            append("\n")
        }
        appendToFile(SLOPE_LOG_FILENAME, line)
    }

    // ── Main Sample Entry Point ───────────────────────────────────────────────

    fun addSample(
        gpsAltFt: Double,
        gpsLatDeg: Double = 0.0,
        gpsLonDeg: Double = 0.0,
        gpsAccuracyM: Float,
        speedKph: Float,
        rawPressureMb: Float,
        slopeMb: Float,
        qnhMb: Float,
        nowMs: Long = System.currentTimeMillis()
    ) {
        // ── Offset pipeline ───────────────────────────────────────────────────
        // Step 1: Basic sanity checks for all calibration
        if (rawPressureMb !in RAW_PRESSURE_MIN_HPA..RAW_PRESSURE_MAX_HPA) return
        // Hard speed gate for all calibration
        if (speedKph > SLOPE_MAX_SPEED_KPH) return

        // Step 2: GPS altitude in meters for pressure calculations
        val gpsAltM = gpsAltFt / FlightMath.M_TO_FT
        // An accuracy of 0 or below is treated as unknown and keeps the sample out of the offset
        // pipeline.
        if (gpsAccuracyM > 0 && gpsAccuracyM <= GPS_ACCURACY_LIMIT_OFFSET_M) {
            // Step 3: ISA corrected pressure using current QNH
            val isaFactor = Math.pow(1.0 - gpsAltM / FlightMath.HYPSOMETRIC_SCALE, FlightMath.HYPSOMETRIC_EXPONENT)
            // Skips samples whose altitude gives a non-positive factor, which would yield a
            // meaningless corrected pressure.
            if (isaFactor > 0) {
                val correctedBaroMbF = (qnhMb * isaFactor).toFloat()

                // Step 4: Offset = corrected baro - slope * raw pressure
                val offsetMb = correctedBaroMbF - (slopeMb * rawPressureMb)

                // Step 5: Feed Tier 1 for offset calibration
                addTier1Sample(offsetMb)

                // Tier 2: store the Tier 1 average once per minute
                if (nowMs - lastTier2WriteMs >= TIER2_INTERVAL_MS) {
                    // Tier 2 takes the ring average, not the current offset, which smooths one
                    // minute of samples into one entry.
                    val tier1Avg = getTier1Average()
                    // Needs at least 30 Tier 1 samples. Until then the write time is not advanced,
                    // so each later sample retries.
                    if (tier1Count >= MIN_TIER1_SAMPLES && tier1Avg != null) {
                        addTier2Entry(tier1Avg)
                        lastTier2WriteMs = nowMs
                    }
                }

                // Tier 3: write raw offset entry once per hour
                if (tier1Count >= TIER1_SIZE && nowMs - lastTier3WriteMs >= TIER3_INTERVAL_MS) {
                    // Logged only once the ring is full, and at most once per hour of sample time.
                    writeOffsetLogEntry(
                        nowMs = nowMs,
                        offsetMb = offsetMb,
                        rawPressureMb = rawPressureMb,
                        gpsAltFt = gpsAltFt,
                        gpsAccuracyM = gpsAccuracyM,
                        speedKph = speedKph,
                        qnhMb = qnhMb,
                        slopeUsedMb = slopeMb
                    )
                    // Records the time of this write so the next log line waits at least a full
                    // hour of sample time.
                    lastTier3WriteMs = nowMs
                }
            }
        }

        // ── Slope calibration pipeline ────────────────────────────────────────
        // Only runs if slope not already locked
        if (!slopeLocked) {
            // Stricter GPS accuracy gate for slope
            if (!(gpsAccuracyM > 0 && gpsAccuracyM <= GPS_ACCURACY_LIMIT_SLOPE_M)) return

            // Check position independence
            val gpsLatM = gpsLatDeg * 111_320.0
            // About 111,320 m per degree of latitude. Longitude degrees shrink with cos(latitude),
            // e.g. to about 55,660 m at 60°.
            val gpsLonM = gpsLonDeg * 111_320.0 * Math.cos(FlightMath.toRadians(gpsLatDeg))
            // Returning here also ends addSample, which is safe because the offset pipeline has
            // already run.
            if (!shouldAddSlopePoint(gpsAltM, gpsLatM, gpsLonM)) return

            // Add to Slope Tier 1
            val slopePoint = SlopePoint(
                gpsAltM = gpsAltM,
                rawPressureMb = rawPressureMb,
                gpsAccuracyM = gpsAccuracyM,
                speedKph = speedKph,
                timestampMs = nowMs
            )
            // Moves the reference position to this point, so the next point is measured from here.
            addSlopeTier1Point(slopePoint, gpsLatM, gpsLonM)

            // When Slope Tier 1 buffer fills, advance to Slope Tier 2
            if (slopeTier1Buffer.size >= SLOPE_TIER1_SIZE) {
                // Copy Slope Tier 1 into Slope Tier 2; the next buffer starts empty
                for (p in slopeTier1Buffer) slopeTier2Points.addLast(p)
                // Clearing after the copy starts a fresh batch of 60.
                slopeTier1Buffer.clear()
                // The points are saved before the regression, so they survive even if the fit is
                // rejected.
                saveSlopeTier2()

                // Run regression with current QNH
                val result = runRegression(qnhMb)
                // A rejected fit leaves the previous result and the stability count unchanged.
                if (result != null) {
                    lastRegressionResult = result
                    checkSlopeLocking(result)
                    // Logs the lock state as it stands after this regression, so the line that
                    // locks shows locked=true.
                    writeSlopeLogEntry(result, slopeLocked)
                }
            }
        }
    }

    // ── Status ────────────────────────────────────────────────────────────────

    fun statusSummary(): String {
        // Shows what the calibration currently holds, without changing any state.
        val t1 = getTier1Average()
        val t2 = getTier2Average()
        val active = getActiveOffsetMb()
        return buildString {
            appendLine("── Offset ──")
            appendLine("t1n=$tier1Count t1avg=${t1?.let { "%.3f".format(it) } ?: "---"}")
            appendLine("t2n=${tier2Buffer.size} t2avg=${t2?.let { "%.3f".format(it) } ?: "---"}")
            // "manual" is shown until getActiveOffsetMb returns a value.
            appendLine("active=${active?.let { "%.3f".format(it) } ?: "manual"}")
            appendLine("── Slope ──")
            appendLine("source=${getSlopeSource()} t1n=${slopeTier1Buffer.size} t2pts=${slopeTier2Points.size}")
            lastRegressionResult?.let { r ->
                appendLine("slope=${"%.5f".format(r.slope)} r2=${"%.4f".format(r.r2)} range=${"%.1f".format(r.pressureRangeHpa)}hPa")
            }
            // The locked slope is printed in addition to the last regression line, since the two
            // can differ after a restored lock.
            if (slopeLocked) appendLine("SLOPE LOCKED: ${"%.5f".format(lockedSlopeMb)}")
        }.trim()
    }
}
