/*
 * Handles async landmarker results by filling the detector's shared landmark buffer, then updates
 * the FaceTracker held in the ModelSpec with latency, visibility fade, detection and stats.
 */
package app.effects.pack

import android.os.SystemClock
import app.bridge.ModelSpec
import app.render.FaceTracker
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

internal class FaceResultListener(
  private val detector: FaceLandmarkDetector,
  private val holder: ModelSpec,
) : OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> {
  override fun run(result: FaceLandmarkerResult?, image: MPImage?) {
    val landmarks = detector.landmarks
    val outCount = FaceLandmarkUtils.extractLandmarks(result!!, landmarks)
    val ts = result.timestampMs()

    val tracker = holder.target as FaceTracker
    val emitStart = tracker.takeFrameLatency(ts)
    // Negative values are not recorded as latency.
    if (emitStart >= 0) {
      tracker.recordLatency(emitStart)
    }

    val hasFace = outCount > 0
    // This is read before updateFade so processDetection learns whether the face was hidden before
    // this frame.
    val wasFaceVisible = tracker.isFaceVisible
    val now = SystemClock.elapsedRealtime()
    tracker.updateFade(now, hasFace)

    if (hasFace) {
      tracker.processDetection(landmarks, outCount, ts, !wasFaceVisible)
      tracker.recordStats(true)
    } else {
      tracker.recordStats(false)
    }
  }
}
