package app.effects

import L.J0_2
import L.Q_2
import L.U_2
import L.w0_2
import R.E_2
import R.b0_2
import R.q0_2
import R.u0_2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.util.Range
import android.util.Size
import app.render.CameraLens
import app.render.EglWorker
import app.render.FrameRenderer
import app.render.NamedThreadFactory
import callbacks.LowLightHandler
import callbacks.PreviewSurfaceProvider
import com.google.android.gms.internal.mlkit_vision_face_bundled.n5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.s4_2
import dispatch.SwitchRunnable
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.sign

/**
 * Binds the preview and analysis use cases, samples face luma from analysis frames, and steps
 * exposure compensation through mainHandler.
 */
class FaceExposureController(
    val context: Context,
    val settings: FrameRenderer,
    val callbacks: EglWorker,
) {
    companion object {
        @JvmField
        var sharedFlag: Boolean = false
    }

    /**
     * Written by measureFaceLuma and read by updateExposure, which rejects readings older than 500
     * ms. A faceLuma of -1 means there is no reading yet.
     */
    @Volatile
    var lastLumaTimeMs: Long = 0
    var lastFaceSeenMs = 0L
    var evIndex = 0
    var lastEvChangeMs = 0L
    var lastLogMs = 0L
    @Volatile
    var exposureTimeNs = 0L
    @Volatile
    var iso = 0
    var paused = false
    var cameraProvider: h0.i_2? = null
    var boundLens: CameraLens? = null
    @Volatile
    var lastStartMs: Long = 0
    @Volatile
    var frameCount = 0L
    var reusableBitmap: Bitmap? = null
    var cropBitmap: Bitmap? = null
    var cropCanvas: Canvas? = null
    var lifecycleOwner: androidx.lifecycle.t_2? = null
    var boundCamera: h0.b_2? = null
    var imageAnalysis: U_2? = null
    var loggingEnabled = false
    @Volatile
    var meteringEnabled = false
    @Volatile
    var lastMeterTimeMs = 0L

    /**
     * Analysis frames are delivered on this single thread, one at a time.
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
    val aeRegion = FloatArray(4)
    val faceRegion = FloatArray(4)
    @Volatile
    var faceLuma = -1f
    @Volatile
    var aeState = -1
    val retryTask: SwitchRunnable = SwitchRunnable(this, 2)

    /** Sets the AE target fps range: 15..30 in low light, otherwise fixed at [targetFps]. */
    fun applyFpsRange(lowLight: Boolean) {
        // Does nothing until bindCamera has produced a camera.
        val camera = boundCamera ?: return
        val range = if (lowLight) Range(15, 30) else Range(targetFps, targetFps)
        val cameraControl = camera.a()
        val implementation = (cameraControl as E_2).implementation
        s4_2.b(implementation is w.b_2, "CameraControl doesn't contain Camera2 implementation.")
        val camera2Control = (implementation as w.b_2).k
        val optionsBuilder = D.e_2()
        val key = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
        val option = I4.p_2.a(key)
        optionsBuilder.a.y(option, range)
        val options = optionsBuilder.b()
        val configHolder = camera2Control.a
        synchronized(configHolder.a) {
            configHolder.c = B.a_2()
        }
        configHolder.a(options)
        camera2Control.a("setCaptureRequestOptions")
        range.toString()
    }

    /** Binds preview and face-analysis use cases for [lensFacing] to [lifecycleOwner]. */
    fun bindCamera() {
        val priority = b0_2.ALWAYS_OVERRIDE
        val provider = cameraProvider ?: return
        val owner = lifecycleOwner ?: return
        val previewBuilder = w0_2()
        val fpsKey = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
        // Preview always starts at a fixed targetFps range. The 15..30 low-light range comes only
        // later, through applyFpsRange.
        val fpsRange = Range(targetFps, targetFps)
        val fpsOption = I4.p_2.a(fpsKey)
        previewBuilder.a.x(fpsOption, priority, fpsRange)
        val nrKey = CaptureRequest.NOISE_REDUCTION_MODE
        val nrMode: Int = noiseReductionMode
        val nrOption = I4.p_2.a(nrKey)
        previewBuilder.a.x(nrOption, priority, nrMode)
        // A new callback is created on each bind, and it holds a reference to this controller.
        val captureCallback = CaptureResultCallback(this)
        previewBuilder.a.y(B.b_2.R, captureCallback)
        val previewSelectorBuilder = e0.b_2()
        previewSelectorBuilder.a = e0.a_2(0, 1)
        previewSelectorBuilder.b = e0.d_2(1, Size(1280, 960))
        val previewSelector = previewSelectorBuilder.a()
        val previewConfig = previewBuilder.a
        val resolutionOption = u0_2.q
        previewConfig.y(resolutionOption, previewSelector)
        val preview = previewBuilder.e()
        preview.K(PreviewSurfaceProvider(this, 16))
        val analysisBuilder = Q_2()
        analysisBuilder.a.y(q0_2.R, 2)
        val analysisSelectorBuilder = e0.b_2()
        analysisSelectorBuilder.b = e0.d_2(1, Size(256, 256))
        val analysisSelector = analysisSelectorBuilder.a()
        analysisBuilder.a.y(resolutionOption, analysisSelector)
        analysisBuilder.a.y(q0_2.O, 0)
        val analysisConfig = q0_2(R.I0_2.u(analysisBuilder.a))
        u0_2.s(analysisConfig)
        val analysis = U_2(analysisConfig)
        val lens = lensFacing
        analysis.L(executor, FrameAnalyzer(this, lens))
        SystemClock.elapsedRealtime()
        provider.a.g()
        val selector = if (lens == CameraLens.FRONT) L.u_2.b else L.u_2.c
        boundCamera = provider.a(owner, selector, preview, analysis)
        imageAnalysis = analysis
        // Low-light switching only runs at 30 fps. At other rates the callback is null, so the
        // toggles in CaptureResultCallback notify nobody. An isBackLit state that is already set
        // is re-applied here, because the new binding started with a fixed range.
        if (targetFps == 30) {
            settings.calibrationState = LowLightHandler(this, 6)
            if (settings.isBackLit) {
                applyFpsRange(true)
            }
        } else {
            settings.calibrationState = null
        }
        // A rebind resets compensation to 0. removeCallbacks comes first so that only one
        // retryTask is queued.
        evIndex = 0
        mainHandler.removeCallbacks(retryTask)
        mainHandler.post(retryTask)
        SystemClock.elapsedRealtime()
        Objects.toString(lens)
    }

    fun isRunning(): Boolean = running

    fun cameraLens(): CameraLens = lensFacing

    /** Averages RGB luma over an 8x8 grid in the central 60 % of the detected face region. */
    fun measureFaceLuma(imageProxy: J0_2) {
        // When it returns early, faceLuma keeps its previous value and timestamp.
        if (!running && !loggingEnabled || !FrameRenderer.seen(settings, faceRegion)) {
            return
        }
        val plane = imageProxy.b.F()[0]
        val buffer = plane.getBuffer()
        val rowStride = plane.a()
        val pixelStride = plane.b()
        val imgWidth = imageProxy.g
        val imgHeight = imageProxy.h
        val region = faceRegion
        val left = region[0]
        val regionWidth = region[2] - left
        val top = region[1]
        val regionHeight = region[3] - top
        val startX = regionWidth * 0.2f + left
        val startY = 0.2f * regionHeight + top
        var lumaSum = 0
        var samples = 0
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                // Clamping keeps the sample index inside the image when the region reaches past an
                // edge.
                val x = ((((col + 0.5f) * (regionWidth * 0.6f) / 8.0f + startX) * imgWidth).toInt()).coerceIn(0, imgWidth - 1)
                val y = ((((row + 0.5f) * (0.6f * regionHeight) / 8.0f + startY) * imgHeight).toInt()).coerceIn(0, imgHeight - 1)
                // Reads three consecutive bytes of plane 0 as red, green and blue.
                val index = x * pixelStride + y * rowStride
                val red = (buffer.get(index).toInt() and 0xff) * 299
                val redGreen = (buffer.get(index + 1).toInt() and 0xff) * 587 + red
                lumaSum += ((buffer.get(index + 2).toInt() and 0xff) * 114 + redGreen) / 1000
                samples++
            }
        }
        // samples is always 64.
        faceLuma = lumaSum.toFloat() / samples
        lastLumaTimeMs = SystemClock.elapsedRealtime()
    }

    fun setRunning(active: Boolean) {
        running = active
        settings.hasScale = active
        // Posting updateExposure applies the change at once: it either resets compensation to 0 or
        // resumes stepping.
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
        // With no provider, the availability check is skipped. lensFacing still flips, and
        // bindCamera then returns without binding.
        if (provider != null) {
            // Any exception while probing counts as the lens being unavailable.
            val available = runCatching {
                val probe = if (next == CameraLens.FRONT) L.u_2.b else L.u_2.c
                val lifecycleProvider = provider.a
                n5_2.a("CX:hasCamera")
                var found = false
                try {
                    probe.c(lifecycleProvider.e!!.a.c())
                    found = true
                } catch (_: IllegalArgumentException) {
                } finally {
                    Trace.endSection()
                }
                found
            }.getOrDefault(false)
            if (!available) {
                next.toString()
                Objects.toString(lensFacing)
                return null
            }
        }

        // Must be set before bindCamera, which reads lensFacing to choose the selector.
        lensFacing = next
        lastStartMs = SystemClock.elapsedRealtime()
        frameCount = 0L
        settings.isActive = true

        return try {
            bindCamera()
            lensFacing
        } catch (t: Throwable) {
            next.toString()
            Objects.toString(previous)
            // The previous lens is restored before rebinding. A failed rollback is swallowed so
            // that the original throwable is the one rethrown.
            lensFacing = previous
            lastStartMs = 0L
            val rolledBack = runCatching { bindCamera() }.exceptionOrNull()
            if (rolledBack != null) {
                previous.toString()
            }
            settings.isActive = false
            throw t
        }
    }

    fun toBitmap(imageProxy: J0_2): Bitmap {
        val imgHeight = imageProxy.h
        val yPlane = imageProxy.b.F()[0]
        val imgWidth = imageProxy.g
        val rowStride = yPlane.a()
        // Width in pixels including row padding. For example, rowStride 1088, pixelStride 4 and
        // width 256 give 16 + 256 = 272, so that copyPixelsFromBuffer fills whole rows.
        val sWidth = (rowStride - yPlane.b() * imgWidth) / yPlane.b() + imgWidth

        var bitmap = reusableBitmap
        // The bitmap is reallocated only when its size changes. The returned bitmap is overwritten
        // by the next call.
        if (bitmap == null || bitmap.width != sWidth || bitmap.height != imgHeight) {
            bitmap = Bitmap.createBitmap(sWidth, imgHeight, Bitmap.Config.ARGB_8888)
            reusableBitmap = bitmap
        }

        bitmap!!.copyPixelsFromBuffer(yPlane.getBuffer())

        val crop = imageProxy.d()
        // With no padding and a crop covering the full image, the full bitmap is returned without
        // a copy.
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
        // Copies only the crop rectangle, which also drops the padding columns.
        cropCanvas!!.drawBitmap(bitmap, crop, targetRect, null as Paint?)

        return currentCropBitmap!!
    }

    /** Steps exposure compensation so that the face luma stays between 95 and 135. */
    fun updateExposure() {
        val camera = boundCamera
        if (camera == null || imageAnalysis == null) return
        val now = SystemClock.elapsedRealtime()
        val state = (camera.b() as R.d_2).b.z()
        if (!running) {
            if (evIndex != 0) {
                evIndex = 0
                (camera.a() as R.c_2).n(0)
            }
            if (loggingEnabled && now - lastLogMs >= 1000L) {
                lastLogMs = now
                java.lang.String.format(
                    "R69_EXP OFF faceLuma=%.0f exposureMs=%.1f iso=%d aeState=%d",
                    faceLuma, exposureTimeNs.toDouble() / 1e6, iso, aeState,
                )
            }
            return
        }
        val seen = FrameRenderer.seen(settings, aeRegion)
        if (seen) lastFaceSeenMs = now
        // Compensation changes at most once per 600 ms, and only when state.a holds.
        if (state.a && now - lastEvChangeMs >= 600L) {
            val step = state.d.toFloat()
            // A non-positive step returns early, which also skips the log.
            if (!(step > 0f)) return
            val range = state.c
            // The index stays between -1 EV and 0 EV, within the camera's range. With a step of
            // 1/3, floor is -3, ceiling is 0 and stepCount is 1. With a step of 1/6, floor is -6
            // and stepCount is 2.
            val floor = maxOf(range.lower, round(-1.0f / step).toInt())
            val ceiling = minOf(range.upper, round(0.0f / step).toInt())
            val luma = faceLuma
            val fresh = (now - lastLumaTimeMs) < 500L && now - lastEvChangeMs >= 600L
            val stepCount = maxOf(1, round(0.33333334f / step).toInt())
            val next = when {
                // With no face, stale luma or no reading, the index holds. After 2000 ms without a
                // face it moves toward 0 by stepCount, snapping to 0 once it is within one step.
                !seen || !fresh || luma < 0f -> if (!seen && now - lastFaceSeenMs > 2000L && evIndex != 0) {
                    if (abs(evIndex) <= stepCount) 0 else evIndex - sign(evIndex.toFloat()).toInt() * stepCount
                } else evIndex
                // Luma below 60 doubles the step.
                luma < 95f -> evIndex + stepCount * (if (luma < 60f) 2 else 1)
                luma > 135f -> evIndex - stepCount
                else -> evIndex
            }.coerceIn(floor, ceiling)
            if (next != evIndex) {
                evIndex = next
                lastEvChangeMs = now
                (camera.a() as R.c_2).n(next)
            }
        }
        // The log is throttled to once per 1000 ms.
        if (loggingEnabled && now - lastLogMs >= 1000L) {
            lastLogMs = now
            java.lang.String.format(
                "R69_EXP faceLuma=%.0f evIndex=%d evStep=%s regionActive=%b face=%b exposureMs=%.1f iso=%d aeState=%d autoExposure=%.2f",
                faceLuma, evIndex, state.d, false, seen,
                exposureTimeNs.toDouble() / 1e6, iso, aeState, settings.smoothedLightBoost,
            )
        }
    }
}
