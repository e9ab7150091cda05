/*
 * Appends one CSV row per evidence dump to session_manifest.csv in the app's external files
 * directory. The header is written first when the file does not exist yet. Each call is
 * synchronized on the object, so concurrent dumps cannot interleave the header and rows.
 */
package app.render

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object SessionLogger {

    @Throws(IOException::class)
    fun appendSessionManifest(
        context: Context,
        timestamp: String,
        files: List<String>,
        predictionEnabled: Boolean?,
        horizonScalePercent: Int?,
        cropLeft: Float?,
        uncroppedSensorW: Float?
    ) {
        synchronized(this) {
            // getExternalFilesDir returns null when shared storage is unavailable, and then this
            // throws NullPointerException.
            val logDir = context.getExternalFilesDir(null)!!
            val csv = File(logDir, "session_manifest.csv")
            if (!csv.exists()) {
                csv.writeText("tool,timestamp,files,frameW,frameH,frameCount,predictionEnabled,horizonScalePercent,cropLeft,uncroppedSensorW\n")
            }
            // The three frame columns stay empty, and null optional values become empty cells.
            // File names are joined with semicolons so they stay in one CSV column.
            val entry = listOf("SAME_TICK_EVIDENCE_DUMP", timestamp,
                files.joinToString(";"),
                "", "", "",
                predictionEnabled?.toString() ?: "", horizonScalePercent?.toString() ?: "",
                cropLeft?.toString() ?: "", uncroppedSensorW?.toString() ?: ""
            ).joinToString(",")
            csv.appendText(entry + "\n")
        }
    }

    fun currentTimestamp(): String =
        SimpleDateFormat("", Locale.US).format(Date())
}
