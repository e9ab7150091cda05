// Stand-ins for ML Kit's renamed task executor (one background thread) and its shared-preferences
// manager, which the face telemetry logger (com.google.android.gms.internal.mlkit_vision_face_bundled.L7_2)
// is built with.
package app.mapping

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ApplyTask {
    @JvmField
    val INSTANCE: Executor = Executors.newSingleThreadExecutor()
}

class UvMapper(val context: Context)
