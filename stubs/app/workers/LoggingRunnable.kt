// Stand-in for ML Kit's renamed telemetry send task: it hands the event, with its type and the library
// version, to the logger, which keeps what was logged (no telemetry service here).
package app.workers

import app.telemetry.TelemetryEvent
import com.google.android.gms.internal.mlkit_vision_face_bundled.L7_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.v5_2

class LoggingRunnable(
    val logger: L7_2,
    val event: TelemetryEvent,
    val eventType: v5_2,
    val version: String?,
    val kind: Int,
) : Runnable {
    override fun run() {
        synchronized(logger.logged) { logger.logged.add(Triple(eventType, event, version)) }
    }
}
