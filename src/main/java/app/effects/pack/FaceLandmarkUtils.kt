/*
 * Shares face landmarker setup and result handling between the detector and the async listener.
 * Results are flattened from the first face into x,y,z triples. The model loads from the bundled
 * asset when it is present, and otherwise from the effects pack's resolved file, memory-mapped
 * into a buffer. All three confidence minimums are 0.3.
 */
package app.effects.pack

import android.content.Context
import app.render.ModelRegistry
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.ByteOrder
import java.nio.channels.FileChannel

internal object FaceLandmarkUtils {
  private const val FACE_MODEL_ASSET = "face_landmarker.task"
  private const val FACE_DETECTION_CONFIDENCE = 0.3f
  private const val FACE_PRESENCE_CONFIDENCE = 0.3f
  private const val FACE_TRACKING_CONFIDENCE = 0.3f

  fun extractLandmarks(result: FaceLandmarkerResult, out: FloatArray): Int {
    // With no face it returns 0 and leaves out untouched, so old values stay in it.
    if (result.faceLandmarks().isEmpty()) return 0
    val l = result.faceLandmarks()[0]
    // Caps the copy at out.size / 3 landmarks, so 500 landmarks into a 1434-float array copies
    // 478.
    val c = minOf(l.size, out.size / 3)
    for (i in 0 until c) {
      val lm = l[i]
      val b = i * 3
      out[b] = lm.x()
      out[b + 1] = lm.y()
      out[b + 2] = lm.z()
    }
    return c
  }

  fun createBaseOptions(context: Context): BaseOptions {
    val builder = BaseOptions.builder().setDelegate(Delegate.CPU)
    try {
      // Opening and closing the asset only checks that it exists; a missing asset throws
      // FileNotFoundException and falls back to the pack.
      context.assets.open(FACE_MODEL_ASSET).close()
      builder.setModelAssetPath(FACE_MODEL_ASSET)
    } catch (e: FileNotFoundException) {
      // Resolve the model file from the effects pack via the model locator
      val source = (ModelRegistry.fileResolver?.invoke("model", FACE_MODEL_ASSET) as File?)?.takeIf { it.isFile }
        ?: error("effects pack not installed: model $FACE_MODEL_ASSET")
      // The mapping stays valid after use closes the stream.
      FileInputStream(source).use { fis ->
        builder.setModelAssetBuffer(
          fis.channel.map(FileChannel.MapMode.READ_ONLY, 0, fis.channel.size())
            .order(ByteOrder.nativeOrder())
        )
      }
    }
    return builder.build()
  }

  fun applyThresholds(builder: FaceLandmarker.FaceLandmarkerOptions.Builder) {
    if (!FACE_DETECTION_CONFIDENCE.isNaN()) builder.setMinFaceDetectionConfidence(FACE_DETECTION_CONFIDENCE)
    if (!FACE_PRESENCE_CONFIDENCE.isNaN()) builder.setMinFacePresenceConfidence(FACE_PRESENCE_CONFIDENCE)
    if (!FACE_TRACKING_CONFIDENCE.isNaN()) builder.setMinTrackingConfidence(FACE_TRACKING_CONFIDENCE)
  }
}
