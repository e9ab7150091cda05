// Stand-in for camera2-pipe's frame metadata, device and session wrappers, error listener and capture
// controller under the renamed package app.camera2; no registry serves camera2-pipe.
package app.camera2

import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import kotlinx.coroutines.Deferred
import kotlin.reflect.KClass

interface FrameMetadata

interface CameraDeviceWrapper

interface CameraErrorListener

/** Wraps a capture session; unwrapAs hands out the session for its own class and nothing else. */
internal open class CameraSessionBase(
    val device: CameraDeviceWrapper,
    val session: CameraCaptureSession,
    val cameraErrorListener: CameraErrorListener,
    val callbackHandler: Handler,
) {
    open fun unwrapAs(klass: KClass<*>): Any? = if (klass == CameraCaptureSession::class) session else null
}

/** Holds the frame producer that capture waits for; a persistent one stays in its listener list. */
class CaptureController(val frameProducer: Deferred<Unit>) {
    var persistent = false
}
