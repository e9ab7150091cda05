/*
 * Runs the CameraX session behind the face effects. bindCamera builds a preview with
 * CaptureResultCallback attached and an RGBA analysis stream whose frames go to FrameAnalyzer on a
 * single-thread executor. measureFaceLuma and toBitmap work on those ImageProxy frames.
 * updateExposure turns the measured face luma into exposure-compensation steps, and setRunning
 * posts it to the main thread. cameraProvider and lifecycleOwner must both be set before any bind
 * does anything. switchCamera flips lensFacing and rebinds, restoring the old lens if the bind
 * throws.
 */
package app.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import app.render.CameraLens
import app.render.EglWorker
import app.render.FrameRenderer
import app.render.NamedThreadFactory
import callbacks.LowLightHandler
import callbacks.PreviewSurfaceProvider
import com.google.common.util.concurrent.ListenableFuture
import dispatch.SwitchRunnable
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.sign

class FaceExposureController(
    val context: Context,
    val renderer: FrameRenderer,
    val worker: EglWorker,
) {
    companion object {
        @JvmField
        var sharedFlag: Boolean = false
    }

    /**
     * Set by measureFaceLuma. updateExposure trusts faceLuma only within 500 ms of this time.
     */
    @Volatile
    var lastLumaTimeMs: Long = 0
    /**
     * After 2000 ms without a face in aeRegion, updateExposure walks compensation back toward 0.
     */
    var lastFaceSeenMs = 0L
    /**
     * Compensation index last sent to the camera; every bindCamera resets it to 0.
     */
    var evIndex = 0
    /**
     * Starting at 0 lets the first compensation change happen at once.
     */
    var lastEvChangeMs = 0L
    /**
     * Shared by both log branches of updateExposure, so together they log at most once per second.
     */
    var lastLogMs = 0L
    @Volatile
    var exposureTimeNs = 0L
    @Volatile
    var iso = 0
    var paused = false
    var cameraProvider: ProcessCameraProvider? = null
    var boundLens: CameraLens? = null
    @Volatile
    var lastStartMs: Long = 0
    @Volatile
    var frameCount = 0L
    /**
     * Full-stride bitmap kept by toBitmap and replaced whenever the stride-derived width or the
     * height changes.
     */
    var reusableBitmap: Bitmap? = null
    /**
     * cropBitmap and cropCanvas are always created together, and the canvas draws into that
     * bitmap.
     */
    var cropBitmap: Bitmap? = null
    var cropCanvas: Canvas? = null
    var lifecycleOwner: LifecycleOwner? = null
    var boundCamera: Camera? = null
    var imageAnalysis: ImageAnalysis? = null
    var loggingEnabled = false
    @Volatile
    var meteringEnabled = false
    @Volatile
    var lastMeterTimeMs = 0L

    /**
     * A single thread, so the analyzer handles frames one at a time and in order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(2))
    var lensFacing = CameraLens.FRONT
    var targetFps = 30
    var cameraIndex = -1
    val cropRect = Rect()
    @Volatile
    private var running = true
    @Volatile
    var noiseReductionMode = CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Four floats used as left, top, right, bottom fractions of the frame; measureFaceLuma
     * multiplies faceRegion by the image size.
     */
    val aeRegion = FloatArray(4)
    val faceRegion = FloatArray(4)
    @Volatile
    var faceLuma = -1f
    @Volatile
    var aeState = -1
    val retryTask: SwitchRunnable = SwitchRunnable(this, 2)
    /** Gets each analysis frame as a bitmap (overwritten by the next frame), on [executor]. */
    @Volatile
    var frameCallback: ((Bitmap) -> Unit)? = null
    /** Gets camera errors as "E_CAMERA: " messages. */
    @Volatile
    var errorCallback: ((String) -> Unit)? = null

    /**
     * Binds once the provider future is done, on the thread that runs this; a failure of the future
     * or of the bind is reported to [onError].
     */
    fun bind(providerFuture: ListenableFuture<ProcessCameraProvider>, onError: (String) -> Unit) {
        errorCallback = onError
        try {
            // get() blocks the calling thread until the provider future completes.
            cameraProvider = providerFuture.get()
            bindCamera()
        } catch (t: Throwable) {
            errorCallback?.invoke("E_CAMERA: " + t.message)
        }
    }

    /** The lens a switch goes to, or null when the provider has no camera there. */
    fun prepareSwitch(): CameraLens? {
        val next = if (lensFacing == CameraLens.FRONT) CameraLens.BACK else CameraLens.FRONT
        // With no provider yet, the other lens is returned without any check.
        val provider = cameraProvider ?: return next
        val probe = if (next == CameraLens.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // A hasCamera call that throws counts as no camera.
        return if (runCatching { provider.hasCamera(probe) }.getOrDefault(false)) next else null
    }

    /**
     * Runs [switchCamera] on the main thread for the switch to [next] and answers [result] with the
     * new lens ("front" / "back"); [framesBefore] and [startMs] only feed the log.
     */
    fun requestSwitch(next: CameraLens, framesBefore: Int, startMs: Long, result: MethodChannel.Result) {
        val lens = try {
            switchCamera()
        } catch (t: Throwable) {
            result.error("E_SWITCH_FAILED", "${t.javaClass.simpleName}: ${t.message}", null)
            return
        }
        // A null result means switchCamera found no camera on the other side and changed nothing.
        if (lens == null) {
            result.error("E_NO_CAMERA", "this device has no camera on the other side", null)
            return
        }
        Log.d("FaceExposureController", java.lang.String.format("switch to=%s framesBefore=%d ms=%d", next, framesBefore, SystemClock.elapsedRealtime() - startMs))
        result.success(if (lens == CameraLens.FRONT) "front" else "back")
    }

    /** Sets the AE target fps range: 15..30 in low light, otherwise fixed at [targetFps]. */
    fun applyFpsRange(lowLight: Boolean) {
        val camera = boundCamera ?: return
        // With targetFps 30 the range is 30..30 normally and 15..30 in low light, which allows
        // frame durations up to about 66 ms instead of 33 ms.
        val range = if (lowLight) Range(15, 30) else Range(targetFps, targetFps)
        val camera2Control = Camera2CameraControl.from(camera.cameraControl)
        val key = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
        val options = CaptureRequestOptions.Builder().setCaptureRequestOption(key, range).build()
        camera2Control.setCaptureRequestOptions(options)
    }

    /** Binds preview and face-analysis use cases for [lensFacing] to [lifecycleOwner]. */
    fun bindCamera() {
        // Returns silently until both the provider and the lifecycle owner are set.
        val provider = cameraProvider ?: return
        val owner = lifecycleOwner ?: return
        val previewBuilder = Preview.Builder()
        val fpsKey = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
        val fpsRange = Range(targetFps, targetFps)
        val nrKey = CaptureRequest.NOISE_REDUCTION_MODE
        val nrMode: Int = noiseReductionMode
        // Each bind gets a fresh callback, and the preview carries it as the session capture
        // callback.
        val captureCallback = CaptureResultCallback(this)
        Camera2Interop.Extender(previewBuilder).setCaptureRequestOption(fpsKey, fpsRange)
            .setCaptureRequestOption(nrKey, nrMode).setSessionCaptureCallback(captureCallback)
        val previewSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy(0, AspectRatioStrategy.FALLBACK_RULE_AUTO))
            .setResolutionStrategy(ResolutionStrategy(Size(1280, 960), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build()
        // Asks for 1280x960, falling back to the closest larger and then the closest smaller size.
        val preview = previewBuilder.setResolutionSelector(previewSelector).build()
        preview.setSurfaceProvider(PreviewSurfaceProvider(this, 16))
        // A small analysis size keeps the per-frame work in measureFaceLuma and toBitmap cheap.
        val analysisSelector = ResolutionSelector.Builder()
            .setResolutionStrategy(ResolutionStrategy(Size(256, 256), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build()
        val analysis = ImageAnalysis.Builder()
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setResolutionSelector(analysisSelector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        val lens = lensFacing
        // The lens is captured per bind, so each FrameAnalyzer keeps the lens it was bound with.
        analysis.setAnalyzer(executor, FrameAnalyzer(this, lens))
        // Unbinding everything first releases the previous preview and analysis before the new
        // pair is bound.
        provider.unbindAll()
        val selector = if (lens == CameraLens.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // If this throws, boundCamera and imageAnalysis keep their old values, and switchCamera
        // relies on the exception to roll back.
        boundCamera = provider.bindToLifecycle(owner, selector, preview, analysis)
        imageAnalysis = analysis
        // Low-light switching only runs at 30 fps. At other rates the callback is null, so the
        // toggles in CaptureResultCallback notify nobody. An isLowLight state that is already set
        // is re-applied here, because the new binding started with a fixed range.
        if (targetFps == 30) {
            renderer.onLowLightChanged = LowLightHandler(this, 6)
            if (renderer.isLowLight) {
                applyFpsRange(true)
            }
        } else {
            renderer.onLowLightChanged = null
        }
        // Resetting the index makes updateExposure step from 0 on the new binding.
        evIndex = 0
        // Removing the task before posting keeps at most one retryTask pending.
        mainHandler.removeCallbacks(retryTask)
        mainHandler.post(retryTask)
    }

    fun isRunning(): Boolean = running

    fun cameraLens(): CameraLens = lensFacing

    /** Averages RGB luma over an 8x8 grid in the central 60 % of the detected face region. */
    fun measureFaceLuma(imageProxy: ImageProxy) {
        // Measurement runs when running or logging is on, and only when FrameRenderer.seen reports
        // a face for faceRegion.
        if (!running && !loggingEnabled || !FrameRenderer.seen(renderer, faceRegion)) {
            return
        }
        val plane = imageProxy.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val imgWidth = imageProxy.width
        val imgHeight = imageProxy.height
        val region = faceRegion
        val left = region[0]
        val regionWidth = region[2] - left
        val top = region[1]
        val regionHeight = region[3] - top
        // The grid starts 20 % into the region and covers 60 % of it. Example: left 0.25 and right
        // 0.75 give startX 0.35, and column 0 samples at (0.5*0.3/8 + 0.35)*256, which is about
        // pixel 94 on a 256-wide frame.
        val startX = regionWidth * 0.2f + left
        val startY = 0.2f * regionHeight + top
        var lumaSum = 0
        var samples = 0
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                val x = ((((col + 0.5f) * (regionWidth * 0.6f) / 8.0f + startX) * imgWidth).toInt()).coerceIn(0, imgWidth - 1)
                val y = ((((row + 0.5f) * (0.6f * regionHeight) / 8.0f + startY) * imgHeight).toInt()).coerceIn(0, imgHeight - 1)
                // Reads bytes 0, 1 and 2 of each pixel as R, G and B, which matches the RGBA_8888
                // output that bindCamera sets.
                val index = x * pixelStride + y * rowStride
                val red = (buffer.get(index).toInt() and 0xff) * 299
                val redGreen = (buffer.get(index + 1).toInt() and 0xff) * 587 + red
                // Integer weights 299/587/114 per mille, truncated per sample: pure white gives
                // 255*1000/1000 = 255.
                lumaSum += ((buffer.get(index + 2).toInt() and 0xff) * 114 + redGreen) / 1000
                samples++
            }
        }
        // samples is always 64, so this never divides by zero.
        faceLuma = lumaSum.toFloat() / samples
        lastLumaTimeMs = SystemClock.elapsedRealtime()
    }

    fun setRunning(active: Boolean) {
        running = active
        renderer.faceExposureRunning = active
        // Posting updateExposure lets a stop reset compensation at once instead of waiting for the
        // next scheduled run.
        mainHandler.post { updateExposure() }
    }

    /**
     * Switches to the other lens and rebinds. Returns the new lens, or null when that lens is not
     * available. If the rebind throws, the previous lens is restored and the error rethrown.
     */
    fun switchCamera(): CameraLens? {
        val previous = lensFacing
        val next = if (previous == CameraLens.FRONT) CameraLens.BACK else CameraLens.FRONT
        val provider = cameraProvider
        // With no provider, the availability check is skipped and the switch goes ahead, but
        // bindCamera then binds nothing.
        if (provider != null) {
            val available = runCatching {
                val probe = if (next == CameraLens.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                provider.hasCamera(probe)
            }.getOrDefault(false)
            if (!available) {
                return null
            }
        }

        lensFacing = next
        lastStartMs = SystemClock.elapsedRealtime()
        frameCount = 0L
        renderer.isActive = true

        return try {
            bindCamera()
            lensFacing
        } catch (t: Throwable) {
            lensFacing = previous
            lastStartMs = 0L
            // A failure of the restore bind is swallowed, so the caller sees only the original
            // error.
            runCatching { bindCamera() }
            renderer.isActive = false
            throw t
        }
    }

    fun toBitmap(imageProxy: ImageProxy): Bitmap {
        val imgHeight = imageProxy.height
        val yPlane = imageProxy.planes[0]
        val imgWidth = imageProxy.width
        val rowStride = yPlane.rowStride
        // Width in pixels including row padding. Example: width 256, pixelStride 4 and rowStride
        // 1088 give (1088-1024)/4+256 = 272. The bitmap's byte size then matches the buffer that
        // copyPixelsFromBuffer reads.
        val sWidth = (rowStride - yPlane.pixelStride * imgWidth) / yPlane.pixelStride + imgWidth

        var bitmap = reusableBitmap
        if (bitmap == null || bitmap.width != sWidth || bitmap.height != imgHeight) {
            bitmap = Bitmap.createBitmap(sWidth, imgHeight, Bitmap.Config.ARGB_8888)
            reusableBitmap = bitmap
        }

        bitmap!!.copyPixelsFromBuffer(yPlane.buffer)

        val crop = imageProxy.cropRect
        // With no padding and a full-frame crop, the shared bitmap itself is returned and the next
        // frame overwrites it.
        if (sWidth == imgWidth && crop.left == 0 && crop.top == 0 && crop.width() == imgWidth && crop.height() == imgHeight) {
            return bitmap
        }

        var currentCropBitmap = cropBitmap
        if (currentCropBitmap != null && currentCropBitmap.width == crop.width() && currentCropBitmap.height == crop.height()) {
            // Reuse
        } else {
            currentCropBitmap = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
            cropBitmap = currentCropBitmap
            cropCanvas = android.graphics.Canvas(currentCropBitmap)
        }

        val targetRect = cropRect
        targetRect.set(0, 0, crop.width(), crop.height())
        // Drawing only the crop rectangle also drops the padding columns on the right.
        cropCanvas!!.drawBitmap(bitmap, crop, targetRect, null)

        // The cropped bitmap is reused too, so callers must not keep it across frames.
        return currentCropBitmap!!
    }

    /** Steps exposure compensation so that the face luma stays between 95 and 135. */
    fun updateExposure() {
        val camera = boundCamera
        // Does nothing until a bind has produced both a camera and an analysis use case.
        if (camera == null || imageAnalysis == null) return
        val now = SystemClock.elapsedRealtime()
        val state = camera.cameraInfo.exposureState
        if (!running) {
            if (evIndex != 0) {
                evIndex = 0
                camera.cameraControl.setExposureCompensationIndex(0)
            }
            if (loggingEnabled && now - lastLogMs >= 1000L) {
                lastLogMs = now
                Log.d("FaceExposureController", java.lang.String.format(
                    "R69_EXP OFF faceLuma=%.0f exposureMs=%.1f iso=%d aeState=%d",
                    faceLuma, exposureTimeNs.toDouble() / 1e6, iso, aeState,
                ))
            }
            return
        }
        val seen = FrameRenderer.seen(renderer, aeRegion)
        if (seen) lastFaceSeenMs = now
        // Compensation changes at most once per 600 ms, and only when the camera supports it.
        if (state.isExposureCompensationSupported && now - lastEvChangeMs >= 600L) {
            val step = state.exposureCompensationStep.toFloat()
            // A non-positive step returns early, so this run also skips the log line.
            if (!(step > 0f)) return
            val range = state.exposureCompensationRange
            // The floor is -1 EV and the ceiling 0 EV, both clamped to the camera's range. With
            // step 1/3 the index stays in -3..0, so compensation can only darken the image.
            val floor = maxOf(range.lower, round(-1.0f / step).toInt())
            val ceiling = minOf(range.upper, round(0.0f / step).toInt())
            val luma = faceLuma
            val fresh = (now - lastLumaTimeMs) < 500L && now - lastEvChangeMs >= 600L
            val stepCount = maxOf(1, round(0.33333334f / step).toInt())
            val next = when {
                // With no face for over 2000 ms, the index moves stepCount toward 0 and snaps to 0
                // once within one step. A face seen with a stale or missing luma holds the index.
                !seen || !fresh || luma < 0f -> if (!seen && now - lastFaceSeenMs > 2000L && evIndex != 0) {
                    if (abs(evIndex) <= stepCount) 0 else evIndex - sign(evIndex.toFloat()).toInt() * stepCount
                } else evIndex
                // Example with step 1/3 (stepCount 1): evIndex -2 and luma 50 give -2+2 = 0, and
                // the ceiling keeps it at 0.
                luma < 95f -> evIndex + stepCount * (if (luma < 60f) 2 else 1)
                luma > 135f -> evIndex - stepCount
                else -> evIndex
            }.coerceIn(floor, ceiling)
            if (next != evIndex) {
                evIndex = next
                lastEvChangeMs = now
                camera.cameraControl.setExposureCompensationIndex(next)
            }
        }
        if (loggingEnabled && now - lastLogMs >= 1000L) {
            lastLogMs = now
            Log.d("FaceExposureController", java.lang.String.format(
                "R69_EXP faceLuma=%.0f evIndex=%d evStep=%s regionActive=%b face=%b exposureMs=%.1f iso=%d aeState=%d autoExposure=%.2f",
                faceLuma, evIndex, state.exposureCompensationStep, false, seen,
                exposureTimeNs.toDouble() / 1e6, iso, aeState, renderer.smoothedLightBoost,
            ))
        }
    }
}
