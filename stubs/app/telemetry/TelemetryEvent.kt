// Stand-in for ML Kit's renamed telemetry event: the event builder and whether it is the create event.
package app.telemetry

import com.google.android.gms.internal.mlkit_vision_face_bundled.w5_2

class TelemetryEvent(val event: w5_2, val createFlag: Int)
