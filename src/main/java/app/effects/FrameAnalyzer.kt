package app.effects

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import app.render.CameraLens

/**
 * Takes the analysis frames of one lens: counts them, measures the face luma for the exposure loop
 * and hands the frame as a bitmap to the controller's frameCallback. Each frame is closed after.
 */
class FrameAnalyzer(private val controller: FaceExposureController, private val lens: CameraLens) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        image.use {
            // Frames still queued for a lens that was switched away from are dropped.
            if (controller.lensFacing != lens) return
            controller.frameCount++
            controller.measureFaceLuma(image)
            controller.frameCallback?.invoke(controller.toBitmap(image))
        }
    }
}
