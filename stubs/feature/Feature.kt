// Stand-in for CameraX's session features under the renamed packages; no registry serves CameraX.
package feature

import camera.SessionConfig
import camerainternal.CameraInfo

abstract class Feature {
    abstract val featureType: FeatureType

    abstract fun isSupported(sessionConfig: SessionConfig, cameraInfo: CameraInfo): Boolean

    enum class FeatureType { DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, IMAGE_FORMAT, RECORDING_QUALITY }
}
