package callbacks

import app.effects.FaceExposureController

/**
 * Picks its work by kind. Kind 6 is the face-effects low-light switch: CaptureResultCallback calls
 * it with the new low-light state, and the fps range follows on the main thread (15..30 when on).
 */
class LowLightHandler(private val target: Any, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        when (kind) {
            6 -> {
                val controller = target as FaceExposureController
                controller.mainHandler.post { controller.applyFpsRange(on) }
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
