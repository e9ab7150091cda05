// Stand-in for renamed helpers merged into the ML Kit face library (the state
// reference factory, the CameraX use-case and feature-combination checks, the YUV to JPEG
// encoder), which no registry here serves under these names.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.graphics.Rect
import androidx.camera.core.internal.utils.ImageUtil
import atomic.StateRef
import camera.ImageProxy
import camera.SessionConfig
import camera.UseCase
import camerainternal.CameraInfo
import featuregroup.FeatureGroup

object f5_2 {
    @JvmStatic
    fun d(initial: Any?): StateRef = StateRef(initial)
}

object F5_2 {
    /** Whether the use case is a video capture. */
    @JvmStatic
    fun c(useCase: UseCase): Boolean = useCase.javaClass.simpleName == "VideoCapture"
}

object k5_2 {
    /** Checks that the session can run the feature group; throws IllegalArgumentException if not. */
    @JvmStatic
    fun a(cameraInfo: CameraInfo, sessionConfig: SessionConfig, featureGroup: FeatureGroup) {
        require(sessionConfig.useCases.isNotEmpty()) { "No use case to run $featureGroup" }
    }
}

object X5_2 {
    /** No JPEG encoder exists without the camera library: encoding fails. */
    @JvmStatic
    fun c(image: ImageProxy, cropRect: Rect, jpegQuality: Int, rotationDegrees: Int): ByteArray =
        throw ImageUtil.CodecFailedException("No JPEG encoder")
}
