/*
 * Wraps a constrained high-speed capture session in the shared session base, which also receives
 * it as its session, and lets callers unwrap it by its high-speed type.
 */
package app.camera2

import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.os.Handler
import kotlin.reflect.KClass

internal class HighSpeedSession(
    device: CameraDeviceWrapper,
    val highSpeedSession: CameraConstrainedHighSpeedCaptureSession,
    cameraErrorListener: CameraErrorListener,
    callbackHandler: Handler,
) : CameraSessionBase(device, highSpeedSession, cameraErrorListener, callbackHandler) {

    override fun unwrapAs(klass: KClass<*>): Any? {
        return when (klass) {
            // Matches the exact KClass only, so any other requested type, including supertypes,
            // falls through to the base class.
            CameraConstrainedHighSpeedCaptureSession::class -> highSpeedSession
            else -> super.unwrapAs(klass)
        }
    }
}
