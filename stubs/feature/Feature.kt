// Stand-in for CameraX's session features under the renamed packages; no registry serves CameraX.
package feature

import camera.SessionConfig
import camerainternal.CameraInfo

enum class FeatureType { DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, IMAGE_FORMAT, RECORDING_QUALITY }

abstract class Feature(val featureType: FeatureType) {
    abstract fun isSupported(sessionConfig: SessionConfig, cameraInfo: CameraInfo): Boolean
}
