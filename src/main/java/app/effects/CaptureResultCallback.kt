/*
 * Reads the sensor values of each completed capture and uses them three ways. With metering on, it
 * logs them at most once a second. It copies ISO, exposure and frame duration into the renderer
 * and runs a timed low-light state machine on a luminance derived from them. With logging on, it
 * mirrors exposure, ISO and AE state into the controller, which uses them only for its own log
 * line.
 */
package app.effects

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import android.util.Log

/**
 * Runs for every completed capture. It throttles the metering log and drives the low-light state
 * kept in controller.renderer.
 */
class CaptureResultCallback(
    val controller: FaceExposureController,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        if (controller.meteringEnabled) {
            val nowMs = SystemClock.elapsedRealtime()
            // lastMeterTimeMs is updated before the line is logged, so a result arriving 999 ms
            // after a logged one is skipped.
            if (nowMs - controller.lastMeterTimeMs >= 1000L) {
                controller.lastMeterTimeMs = nowMs
                val frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION) ?: 0L
                val exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L
                val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
                val nr = result.get(CaptureResult.NOISE_REDUCTION_MODE)
                Log.d("CaptureResultCallback", java.lang.String.format(
                    "R71_CAM nr=%d frameDurMs=%.1f exposureMs=%.1f iso=%d",
                    nr ?: -1,
                    frameDuration.toDouble() / 1_000_000.0,
                    exposure.toDouble() / 1_000_000.0,
                    iso,
                ))
            }
        }
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
        val exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L
        val frameDurationNs = result.get(CaptureResult.SENSOR_FRAME_DURATION) ?: 0L
        // A result with no ISO or exposure time (read as 0) leaves the renderer values and the
        // low-light state untouched.
        if (iso > 0 && exposureTime > 0L) {
            val s = controller.renderer
            s.iso = iso
            s.exposureTimeNs = exposureTime
            s.frameDurationNs = frameDurationNs
            val nowMs = SystemClock.elapsedRealtime()
            s.holdUntilTime = nowMs
            // The value is exposure in ms times ISO, so it grows as the scene darkens: 33 ms at
            // ISO 800 gives 26400, which is above the 24000 entry threshold.
            val luminance = (exposureTime / 1_000_000f) * iso
            // True when the low-light state should stay as it is (with hysteresis between 22000 and 24000).
            val steady: Boolean = if (!s.faceLost) {
                !s.isLowLight
            } else if (s.isLowLight) {
                !(luminance < 22000f)
            } else {
                !(luminance >= 24000f)
            }
            when {
                // A steady result also resets the timer. The condition must therefore hold on
                // every consecutive result for the whole delay, and one steady result restarts the
                // count.
                steady -> s.lowLightTimerStartMs = 0L
                // With faceLost false, an active isLowLight is cleared at once without any delay,
                // and the callback receives false.
                !s.faceLost -> {
                    s.isLowLight = false
                    s.lowLightTimerStartMs = 0L
                    s.onLowLightChanged?.invoke(false)
                }
                else -> {
                    // The first non-steady result only starts the timer. The flip comes on a later
                    // result once 2000 ms (entering) or 4000 ms (leaving) have passed. Example:
                    // not in low light, L=26400 at t=0 starts the timer, and a result at t=2000
                    // sets isLowLight to true and calls onLowLightChanged(true).
                    if (s.lowLightTimerStartMs == 0L) {
                        s.lowLightTimerStartMs = nowMs
                    } else if (nowMs - s.lowLightTimerStartMs >= (if (s.isLowLight) 4000L else 2000L)) {
                        s.isLowLight = !s.isLowLight
                        s.lowLightTimerStartMs = 0L
                        Log.d("CaptureResultCallback", java.lang.String.format("R88_LOWLIGHT on=" + s.isLowLight + " L=%.0f", luminance))
                        s.onLowLightChanged?.invoke(s.isLowLight)
                    }
                }
            }
        }
        if (controller.loggingEnabled) {
            // Each key is copied only when present, so a missing value keeps the previous one
            // instead of writing 0.
            result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { controller.exposureTimeNs = it }
            result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { controller.iso = it }
            result.get(CaptureResult.CONTROL_AE_STATE)?.let { controller.aeState = it }
        }
    }
}
