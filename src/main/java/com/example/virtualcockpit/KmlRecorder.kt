/*
 * Records a flight as a KML file written to disk as it goes, with one timestamped 3D coordinate
 * per sample plus a pipe-delimited comment of flight and sensor data. startRecording creates the
 * file, either in a storage-access tree chosen by the user or in a subfolder of public Downloads,
 * and writes the header that leaves Document, Placemark and gx:Track open. Each writeTrackPoint
 * call appends a sample and updates the point count, the first and last timestamps and the
 * bounding box. stopRecording uses those values to close the open tags and add a LookAt camera and
 * a summary; a recording with no points is deleted instead.
 */
package com.example.virtualcockpit

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos

/**
 * KmlRecorder
 *
 * Streams a 3D KML track (lat/lon/alt with timestamps) directly to disk
 * while a flight is being recorded. Handles SAF vs public Downloads fallback,
 * builds a Style/Placemark gx:Track wrapper, and closes the tags on stop.
 */
class KmlRecorder(private val context: Context, private val appVersion: String) {

    /**
     * Becomes true only after the header is written without an exception; writeTrackPoint and
     * close both check it.
     */
    var isRecording = false
        private set

    /**
     * Set only by the Downloads fallback; on the storage-access path recordingDoc is set instead,
     * and stopRecording uses whichever is non-null for deletion and for the saved-file name.
     */
    private var recordingFile: File? = null
    private var recordingDoc: DocumentFile? = null
    private var recordingStartTime = 0L
    /**
     * Drives the flush every tenth point and decides in stopRecording whether the file is kept or
     * discarded.
     */
    internal var recordingPointCount = 0
    private var recordingWriter: BufferedWriter? = null
    /**
     * Zero means no sample has been written yet, so the first writeTrackPoint call stores its own
     * timestamp here.
     */
    private var recordingFirstTimestamp = 0L
    private var recordingLastTimestamp = 0L
    // Bounding box of the track, used to place the LookAt camera
    private var recordingMinLat = 90.0
    /**
     * Starts inverted (min at the upper limit, max at the lower) so the first sample replaces both
     * ends of each range.
     */
    private var recordingMaxLat = -90.0
    private var recordingMinLon = 180.0
    private var recordingMaxLon = -180.0

    // ISO timestamps for the KML timeline
    private val ISO_FORMAT_MS = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Second-precision format used for each <when> element; the millisecond format above only
     * stamps the header comment.
     */
    private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun startRecordingFallback(fileName: String) {
        // mkdirs failure is not checked here; if the directory is missing, FileOutputStream throws
        // and startRecording's catch handles it.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BaroCalManager.VC_SUBFOLDER)
        if (!dir.exists()) dir.mkdirs()
        recordingFile = File(dir, fileName)
        recordingWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(recordingFile!!), Charsets.UTF_8), 8192)
    }

    /**
     * A null folderUri, or a tree where the file cannot be created, falls back to public
     * Downloads.
     */
    fun startRecording(folderUri: Uri? = null) {
        recordingStartTime = System.currentTimeMillis()
        recordingPointCount = 0
        // Reset bounds
        recordingMinLat = 90.0
        recordingMaxLat = -90.0
        recordingMinLon = 180.0
        recordingMaxLon = -180.0

        recordingFirstTimestamp = 0L
        recordingLastTimestamp = 0L

        try {
            // The file name uses the device's default time zone, while all timestamps inside the
            // KML are UTC.
            val dateStr = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date(recordingStartTime))
            val fileName = "FDR_VirtualCockpit_$dateStr.kml"

            if (folderUri != null) {
                val docFile = DocumentFile.fromTreeUri(context, folderUri)
                // createFile returns null when the tree cannot be resolved or written, which
                // triggers the fallback below.
                val newFile = docFile?.createFile("application/vnd.google-earth.kml+xml", fileName)
                if (newFile != null) {
                    recordingDoc = newFile
                    val os = context.contentResolver.openOutputStream(newFile.uri)
                    // If openOutputStream returns null, the writer stays null and no header is
                    // written. isRecording still becomes true, but writeTrackPoint ignores every
                    // sample and stopRecording deletes the empty document.
                    recordingWriter = os?.let { BufferedWriter(OutputStreamWriter(it, Charsets.UTF_8), 8192) }
                } else {
                    startRecordingFallback(fileName)
                }
            } else {
                startRecordingFallback(fileName)
            }

            recordingWriter?.let { writer ->
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                // Declares the gx namespace because gx:Track, gx:coord and gx:altitudeMode are
                // extension elements, not core KML 2.2.
                writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n")
                writer.write("     xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n")
                writer.write("  <Document>\n")
                writer.write("    <!-- FDR format v1 | app=$appVersion | start=${ISO_FORMAT_MS.format(Date(recordingStartTime))} -->\n")
                writer.write("    <Style id=\"trackStyle\">\n")
                writer.write("      <LineStyle>\n")
                // KML orders colour hex as alpha, blue, green, red, so this is an opaque red line.
                writer.write("        <color>ff0000ff</color>\n")
                writer.write("        <width>3</width>\n")
                writer.write("      </LineStyle>\n")
                writer.write("    </Style>\n")
                writer.write("    <Placemark>\n")
                writer.write("      <name>Track</name>\n")
                writer.write("      <styleUrl>#trackStyle</styleUrl>\n")
                writer.write("      <gx:Track>\n")
                // Absolute mode treats each gx:coord altitude as height above sea level, not above
                // the ground.
                writer.write("        <gx:altitudeMode>absolute</gx:altitudeMode>\n")
                // Column legend for the pipe-delimited comment written after each point.
                writer.write("        <!-- tsMs | hdg | alt | altMode | spd | spdUnit | bank | pitch | turnRate | turnSrc | vs | g | latG | baro | baroOff | qnh | qfe | sRoll | sPitch | magHdg | compassErr | tilt | rawAx | rawAy | rawAz | gyroX | gyroY | gyroZ | magX | magY | magZ | quatW | quatX | quatY | quatZ | gpsAcc | baroAlt | baroVS | gpsFixAgeMs | gpsSatsVisible | gpsSatsUsed | gpsStatus -->\n")
                // Flushing puts the header on disk at once, before any samples are buffered.
                writer.flush()
            }
            isRecording = true
        } catch (e: Exception) {
            // On failure the writer and references are cleared, but isRecording stays false, so
            // later samples are ignored and close does nothing.
            Toast.makeText(context, "Error starting recording: ${e.message}", Toast.LENGTH_LONG).show()
            recordingWriter?.close()
            recordingWriter = null
            recordingFile = null
            recordingDoc = null
        }
    }

    /** Writes a single sample. */
    fun writeTrackPoint(
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        fdr: FdrSnapshot
    ) {
        // Guards both a recording that was never started and one whose output stream could not be
        // opened.
        if (!isRecording || recordingWriter == null) return

        try {
            recordingWriter?.apply {
                // gx:Track pairs each <when> with the gx:coord that follows it by order, so the
                // two must always be written together and in this order.
                write("        <when>${ISO_FORMAT.format(Date(timestamp))}</when>\n")
                // KML coordinates go longitude, latitude, altitude, which is the reverse of this
                // method's parameter order.
                write("        <gx:coord>$longitude $latitude $altitude</gx:coord>\n")

                // One comment line per coordinate point, columns as in the header legend.
                write("        <!-- ${fdr.timestampMs}")
                write(" | ${"%.1f".format(fdr.heading)}")
                write(" | ${"%.1f".format(fdr.altitude)}")
                write(" | ${fdr.altimeterMode}")
                write(" | ${"%.1f".format(fdr.speed)}")
                write(" | ${fdr.speedUnit}")
                write(" | ${"%.1f".format(fdr.bankAngle)}")
                write(" | ${"%.1f".format(fdr.pitch)}")
                write(" | ${"%.2f".format(fdr.turnRate)}")
                write(" | ${fdr.turnRateSource}")
                write(" | ${"%.1f".format(fdr.verticalSpeed)}")
                write(" | ${"%.3f".format(fdr.totalG)}")
                write(" | ${"%.3f".format(fdr.lateralG)}")
                write(" | ${"%.2f".format(fdr.rawPressureMb)}")
                write(" | ${"%.2f".format(fdr.baroOffsetMb)}")
                write(" | ${"%.2f".format(fdr.qnhPressureMb)}")
                write(" | ${"%.2f".format(fdr.qfePressureMb)}")
                write(" | ${"%.1f".format(fdr.sensorRoll)}")
                write(" | ${"%.1f".format(fdr.sensorPitch)}")
                write(" | ${"%.1f".format(fdr.magneticHeading)}")
                write(" | ${fdr.compassError}")
                write(" | ${"%.1f".format(fdr.phoneTiltAngle)}")

                // Raw 3-axis hardware sensors
                write(" | ${"%.3f".format(fdr.rawAccelX)}")
                write(" | ${"%.3f".format(fdr.rawAccelY)}")
                write(" | ${"%.3f".format(fdr.rawAccelZ)}")
                write(" | ${"%.4f".format(fdr.gyroX)}")
                write(" | ${"%.4f".format(fdr.gyroY)}")
                write(" | ${"%.4f".format(fdr.gyroZ)}")
                write(" | ${"%.1f".format(fdr.rawMagX)}")
                write(" | ${"%.1f".format(fdr.rawMagY)}")
                write(" | ${"%.1f".format(fdr.rawMagZ)}")

                // Rotation quaternion (4D)
                write(" | ${"%.5f".format(fdr.rotQuatW)}")
                write(" | ${"%.5f".format(fdr.rotQuatX)}")
                write(" | ${"%.5f".format(fdr.rotQuatY)}")
                write(" | ${"%.5f".format(fdr.rotQuatZ)}")

                // GPS accuracy (m)
                write(" | ${"%.1f".format(fdr.gpsAccuracyM)}")

                // Barometric altitude and vertical speed
                write(" | ${"%.1f".format(fdr.baroAltitude)}")
                write(" | ${"%.1f".format(fdr.baroVerticalSpeed)}")

                // GPS lock health / diagnostics
                write(" | ${fdr.gpsFixAgeMs}")
                write(" | ${fdr.gpsSatsVisible}")
                write(" | ${fdr.gpsSatsUsed}")
                write(" | ${fdr.gpsStatusStr}")

                write(" -->\n")
            }

            // The count, timestamps and bounds are updated only when every write above returned
            // without throwing.
            recordingPointCount++

            if (recordingFirstTimestamp == 0L) {
                recordingFirstTimestamp = timestamp
            }
            recordingLastTimestamp = timestamp

            // Bounds feed only the LookAt centre and range computed in stopRecording.
            if (latitude < recordingMinLat) recordingMinLat = latitude
            if (latitude > recordingMaxLat) recordingMaxLat = latitude
            if (longitude < recordingMinLon) recordingMinLon = longitude
            if (longitude > recordingMaxLon) recordingMaxLon = longitude

            // The writer is flushed on points 10, 20, 30 and so on, so up to nine recent samples
            // may sit only in the 8192-character buffer.
            if (recordingPointCount % 10 == 0) recordingWriter?.flush()
        } catch (e: Exception) {
            // A failed sample is dropped; recording continues.
        }
    }

    /** Finalizes the document and notifies the user; an empty recording is discarded. */
    fun stopRecording() {
        // Cleared first so any writeTrackPoint call after this point returns without writing.
        isRecording = false
        // With no writer or no samples, the track would be empty, so whichever file or document
        // exists is deleted rather than closed off.
        if (recordingWriter == null || recordingPointCount == 0) {
            recordingWriter?.close()
            recordingFile?.delete()
            recordingDoc?.delete()
            recordingWriter = null
            recordingFile = null
            recordingDoc = null
            return
        }

        try {
            val dateFormatReadable = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val startDate = Date(recordingStartTime)
            // Duration runs from the first to the last sample, not from startRecording. For
            // example, 125000 ms gives 125 s, shown as "2:05"; minutes are not wrapped, so 3725 s
            // gives "62:05".
            val durationMs = recordingLastTimestamp - recordingFirstTimestamp
            val durationSec = durationMs / 1000
            val durationStr = "%d:%02d".format(durationSec / 60, durationSec % 60)

            val centerLat = (recordingMinLat + recordingMaxLat) / 2.0
            val centerLon = (recordingMinLon + recordingMaxLon) / 2.0
            // Uses roughly 111000 m per degree. Longitude spans shrink by the cosine of the centre
            // latitude, which is converted to radians first.
            val latRange = (recordingMaxLat - recordingMinLat) * 111_000
            val lonRange = (recordingMaxLon - recordingMinLon) * 111_000 * cos(
                FlightMath.toRadians(
                    centerLat
                )
            )
            val maxRange = maxOf(latRange, lonRange)
            // The camera sits at twice the larger span, with 500 m as the minimum. For example, a
            // 0.01° latitude span gives 1110 m and a range of 2220 m, while 0.001° gives 222 m,
            // which is raised to 500. A single-point track has zero span, so it also gets 500.
            val cameraRange = maxOf(maxRange * 2.0, 500.0)

            recordingWriter?.apply {
                // Closes gx:Track and Placemark in reverse order of the header. LookAt and the
                // description then become children of Document, and Document and kml are closed
                // last.
                write("      </gx:Track>\n")
                write("    </Placemark>\n")
                write("    <LookAt>\n")
                write("      <longitude>$centerLon</longitude>\n")
                write("      <latitude>$centerLat</latitude>\n")
                write("      <altitude>0</altitude>\n")
                write("      <heading>0</heading>\n")
                write("      <tilt>0</tilt>\n")
                write("      <range>$cameraRange</range>\n")
                write("      <gx:altitudeMode>relativeToGround</gx:altitudeMode>\n")
                write("    </LookAt>\n")
                write("    <description><![CDATA[\n")
                write("      Virtual Cockpit $appVersion (FDR)\n")
                write("      Recorded: ${dateFormatReadable.format(startDate)}\n")
                write("      Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
                write("      Android: ${Build.VERSION.RELEASE}\n")
                write("      Duration: $durationStr\n")
                write("      Points: $recordingPointCount\n")
                write("    ]]></description>\n")
                write("  </Document>\n")
                write("</kml>\n")
                flush()
                close()
            }

            // Only one of recordingFile and recordingDoc is set, so the toast shows the name of
            // whichever was used.
            Toast.makeText(
                context,
                "FDR saved: ${recordingFile?.name ?: recordingDoc?.name} (${recordingPointCount} points)",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Error saving FDR file: ${e.message}", Toast.LENGTH_LONG).show()
            // runCatching keeps a second failure during close from escaping the catch block.
            runCatching { recordingWriter?.close() }
        }

        // References are cleared whether saving succeeded or failed, so the next startRecording
        // begins with fresh state.
        recordingWriter = null
        recordingFile = null
        recordingDoc = null
    }

    /** Finalizes any recording still in progress. */
    fun close() {
        // Only a recording that started successfully is finalized; otherwise this call does
        // nothing.
        if (isRecording) stopRecording()
    }
}
