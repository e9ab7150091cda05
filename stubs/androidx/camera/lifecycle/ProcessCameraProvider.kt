// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry here
// serves. The device has a front and a back camera. A bound camera asks the preview for a surface
// of its size and sends the analysis use case RGBA frames (its resolution strategy's size) of a
// grey scene (sceneLevel) at the upper end of the AE target fps range (30 by default); the grey level follows
// the exposure compensation index (one EV doubles it). Each frame also goes into the preview's surface,
// once one is provided and while it is valid, as a producer puts it there (lockCanvas, the grey level,
// unlockCanvasAndPost). With each frame the preview's session capture
// callback gets a capture result whose ISO x exposure (ms) is 800000 / sceneLevel, doubled per EV, at
// an exposure of one frame time. A destroyed lifecycle owner unbinds its camera.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow
import kotlin.math.roundToInt

class ProcessCameraProvider private constructor() {
    companion object {
        private val instance = ProcessCameraProvider()

        /** The grey level (0..255) of the scene the cameras look at, at 0 EV. */
        @JvmStatic
        @Volatile
        var sceneLevel = 100

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            SettableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }

    private var bound: BoundCamera? = null

    fun hasCamera(selector: CameraSelector): Boolean =
        selector.lensFacing == CameraSelector.LENS_FACING_FRONT || selector.lensFacing == CameraSelector.LENS_FACING_BACK

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to create use case group with destroyed lifecycle." }
        require(hasCamera(selector)) { "No available camera can be found" }
        unbindAll()
        val camera = BoundCamera(useCases.toList())
        bound = camera
        // As CameraX does, a destroyed owner takes its camera down.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY && bound === camera) unbindAll() })
        return camera
    }

    fun unbindAll() {
        bound?.close()
        bound = null
    }

    private class BoundCamera(useCases: List<UseCase>) : Camera, CameraControl, CameraInfo, ExposureState, Camera2CameraControl {
        override val cameraControl: CameraControl get() = this
        override val cameraInfo: CameraInfo get() = this
        override val exposureState: ExposureState get() = this
        @Volatile override var exposureCompensationIndex = 0
        override val exposureCompensationRange: Range<Int> = Range(-6, 6)
        override val exposureCompensationStep = Rational(1, 3)
        override val isExposureCompensationSupported = true
        @Volatile override var captureRequestOptions: CaptureRequestOptions = CaptureRequestOptions.Builder().build()

        private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        private val preview = useCases.filterIsInstance<Preview>().firstOrNull()
        private val surfaceRequest = preview?.let { SurfaceRequest(it.resolutionSelector?.resolutionStrategy?.boundSize ?: Size(1280, 960)) }
        private val frames: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-standin").apply { isDaemon = true } }
        private val frameOpen = AtomicBoolean(false)
        private val request = CaptureRequest.Builder(CameraMetadataNative(), false, -1, "0", emptySet()).build()

        init {
            surfaceRequest?.let { request -> Handler(Looper.getMainLooper()).post { preview?.surfaceProvider?.onSurfaceRequested(request) } }
            if (analysis != null) frames.schedule(::nextFrame, 0, TimeUnit.MILLISECONDS)
        }

        override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> {
            require(value in exposureCompensationRange) { "Requested ExposureCompensation $value is not within valid range" }
            exposureCompensationIndex = value
            return SettableFuture.create<Int>().apply { set(value) }
        }

        override fun setCaptureRequestOptions(options: CaptureRequestOptions): ListenableFuture<Void?> {
            captureRequestOptions = options
            return SettableFuture.create<Void?>().apply { set(null) }
        }

        @Suppress("UNCHECKED_CAST")
        private fun fps(): Int {
            val key = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
            val range = (captureRequestOptions.options[key] ?: preview?.captureOptions?.get(key)) as Range<Int>?
            return range?.upper?.coerceAtLeast(1) ?: 30
        }

        private fun nextFrame() {
            val use = analysis ?: return
            val analyzer = use.analyzer
            val executor = use.executor
            val ev = exposureCompensationIndex * exposureCompensationStep.toFloat()
            val level = (sceneLevel * 2.0.pow(ev.toDouble())).roundToInt().coerceIn(0, 255)
            // The surface may be released by the preview's provider while this runs.
            surfaceRequest?.surface?.takeIf { it.isValid }?.let { surface ->
                runCatching {
                    val canvas = surface.lockCanvas(null)
                    canvas.drawRGB(level, level, level)
                    surface.unlockCanvasAndPost(canvas)
                }
            }
            // Keep-only-latest: a frame that is still open makes this one be dropped.
            if (analyzer != null && executor != null && (use.backpressureStrategy != ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST || frameOpen.compareAndSet(false, true))) {
                val size = use.resolutionSelector?.resolutionStrategy?.boundSize ?: Size(640, 480)
                val frame = RgbaFrame(size.width, size.height, level) { frameOpen.set(false) }
                runCatching { executor.execute { analyzer.analyze(frame) } }.onFailure { frameOpen.set(false) }
            }
            preview?.sessionCaptureCallback?.let { callback ->
                val frameNs = 1_000_000_000L / fps()
                val product = 800_000.0 * 2.0.pow(exposureCompensationIndex * exposureCompensationStep.toDouble()) / sceneLevel.coerceAtLeast(1)
                // The result keeps its own copy of the metadata it is made with: the values go into that copy.
                val result = TotalCaptureResult(CameraMetadataNative(), 0)
                val values = CaptureResult::class.java.getDeclaredField("mResults").apply { isAccessible = true }.get(result) as CameraMetadataNative
                values.set(CaptureResult.SENSOR_EXPOSURE_TIME, frameNs)
                values.set(CaptureResult.SENSOR_FRAME_DURATION, frameNs)
                values.set(CaptureResult.SENSOR_SENSITIVITY, (product / (frameNs / 1e6)).roundToInt())
                callback.onCaptureCompleted(Session, request, result)
            }
            if (!frames.isShutdown) runCatching { frames.schedule(::nextFrame, 1000L / fps(), TimeUnit.MILLISECONDS) }
        }

        fun close() {
            frames.shutdownNow()
            surfaceRequest?.release()
        }
    }

    private class RgbaFrame(override val width: Int, override val height: Int, level: Int, private val onClose: () -> Unit) : ImageProxy {
        private val closed = AtomicBoolean(false)
        private val plane = object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).also { b ->
                repeat(width * height) { b.put(level.toByte()).put(level.toByte()).put(level.toByte()).put(0xff.toByte()) }
                b.rewind()
            }
            override val rowStride = width * 4
            override val pixelStride = 4
        }
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        override val cropRect = Rect(0, 0, width, height)

        override fun close() {
            if (closed.compareAndSet(false, true)) onClose()
        }
    }

    /** The capture session the results come from; nothing is captured through it. */
    private object Session : CameraCaptureSession() {
        override fun getDevice(): CameraDevice = throw UnsupportedOperationException()
        override fun prepare(surface: Surface) {}
        override fun prepare(maxCount: Int, surface: Surface) {}
        override fun tearDown(surface: Surface) {}
        override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) {}
        override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = 0
        override fun captureBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = 0
        override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = 0
        override fun setRepeatingBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = 0
        override fun stopRepeating() {}
        override fun abortCaptures() {}
        override fun isReprocessable() = false
        override fun getInputSurface(): Surface? = null
        override fun close() {}
    }
}
