// Stand-in for CameraX's camera2 interop (androidx.camera.camera2.interop), which no registry here
// serves: capture request options set on a use case builder or on a bound camera.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraControl
import androidx.camera.core.ExtendableBuilder
import com.google.common.util.concurrent.ListenableFuture

class Camera2Interop {
    class Extender(private val builder: ExtendableBuilder) {
        fun <T> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T) = apply { builder.options[key] = value }
        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback) = apply { builder.sessionCaptureCallback = callback }
    }
}

class CaptureRequestOptions private constructor(val options: Map<Any, Any?>) {
    class Builder {
        private val options = HashMap<Any, Any?>()

        fun <T> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T) = apply { options[key] = value }
        fun build() = CaptureRequestOptions(HashMap(options))
    }
}

/** The camera2 side of a bound camera's control: the capture request options in force. */
interface Camera2CameraControl {
    val captureRequestOptions: CaptureRequestOptions

    fun setCaptureRequestOptions(options: CaptureRequestOptions): ListenableFuture<Void?>

    companion object {
        @JvmStatic
        fun from(control: CameraControl): Camera2CameraControl =
            requireNotNull(control as? Camera2CameraControl) { "CameraControl doesn't contain Camera2 implementation." }
    }
}

