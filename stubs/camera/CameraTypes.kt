// Stand-in for CameraX's use cases, image proxy and session types under the renamed package the
// merged classes name; no registry here serves CameraX.
package camera

import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.dynamicrange.DynamicRange
import camerainternal.CameraInfo
import feature.Feature
import java.nio.ByteBuffer

open class UseCase {
    /** The dynamic ranges this use case can take on the camera; null places no limit. */
    open fun supportedDynamicRanges(cameraInfo: CameraInfo): List<DynamicRange>? = null
}

class ImageCapture : UseCase()

class ImageAnalysis : UseCase()

class Preview : UseCase()

class FocusResult(val isFocusSuccessful: Boolean)

class SessionConfig(val useCases: List<UseCase>, val requiredFeatures: Set<Feature>)

interface ImageProxy : AutoCloseable {
    fun getPlanes(): Array<PlaneProxy>
    override fun close()

    interface PlaneProxy {
        fun getBuffer(): ByteBuffer
    }
}

class PreviewSurface(val surface: android.view.Surface, val completer: CallbackToFutureAdapter.Completer<Any?>) {
    fun release() = surface.release()
}
