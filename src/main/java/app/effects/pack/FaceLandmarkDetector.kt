/*
 * Runs the face landmarker in video mode on one bitmap per call and copies the first face's
 * coordinates into the caller's array, returning how many landmarks were written.
 */
package app.effects.pack

import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

internal class FaceLandmarkDetector {
  // x, y, z for each landmark
  val landmarks = FloatArray(1434)
  lateinit var landmarker: FaceLandmarker
  private val imageOptions = arrayOfNulls<ImageProcessingOptions>(4)

  /**
   * rot becomes the rotation MediaPipe applies before detection, and ts must increase from call to
   * call, as video mode requires.
   */
  fun detect(bitmap: Bitmap?, rot: Int, ts: Long, outNormXyz: FloatArray): Int {
    val opts = ImageProcessingOptions.builder().setRotationDegrees(rot).build()
    val res = landmarker.detectForVideo(
      BitmapImageBuilder(bitmap).build(),
      opts,
      ts
    )
    return FaceLandmarkUtils.extractLandmarks(res!!, outNormXyz)
  }
}
