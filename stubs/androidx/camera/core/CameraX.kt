// Stand-in for CameraX (androidx.camera.core), which no registry here serves: the exceptions that
// the project's merged classes name, and the camera, selector and use cases that the face-effects
// camera (app/effects/FaceExposureController) binds. The device is plain: ProcessCameraProvider
// (androidx.camera.lifecycle) has a front and a back camera; a bound camera asks the preview for its
// surface, draws each frame of a grey scene into it and sends the analysis use case the same frames as
// RGBA, the scene's level following the exposure compensation.
package androidx.camera.core

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.function.Consumer

interface CameraControl {
    class OperationCanceledException(message: String) : Exception(message)

    fun setExposureCompensationIndex(value: Int): ListenableFuture<Int>
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

interface ExposureState {
    val exposureCompensationIndex: Int
    val exposureCompensationRange: Range<Int>
    val exposureCompensationStep: Rational
    val isExposureCompensationSupported: Boolean
}

interface CameraInfo {
    val exposureState: ExposureState
}

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** A use case; the options that Camera2Interop sets are kept with it. */
abstract class UseCase(val resolutionSelector: ResolutionSelector?, val captureOptions: Map<Any, Any?>,
                       val sessionCaptureCallback: CameraCaptureSession.CaptureCallback?)

/** Built with Camera2Interop.Extender for the capture options. */
interface ExtendableBuilder {
    val options: MutableMap<Any, Any?>
    var sessionCaptureCallback: CameraCaptureSession.CaptureCallback?
}

class SurfaceRequest(val resolution: Size) {
    class Result(val surface: Surface)

    var surface: Surface? = null
    private var onRelease: (() -> Unit)? = null

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        this.surface = surface
        onRelease = { executor.execute { resultListener.accept(Result(surface)) } }
    }

    /** The camera is done with the surface. */
    fun release() {
        onRelease?.invoke()
        onRelease = null
    }
}

class Preview private constructor(builder: Builder) :
    UseCase(builder.resolutionSelector, HashMap(builder.options), builder.sessionCaptureCallback) {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder : ExtendableBuilder {
        override val options = HashMap<Any, Any?>()
        override var sessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null
        var resolutionSelector: ResolutionSelector? = null

        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }

        fun build() = Preview(this)
    }
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }

    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    val cropRect: Rect
}

class ImageAnalysis private constructor(builder: Builder) :
    UseCase(builder.resolutionSelector, HashMap(builder.options), builder.sessionCaptureCallback) {
    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    val backpressureStrategy = builder.backpressureStrategy
    val outputImageFormat = builder.outputImageFormat
    var analyzer: Analyzer? = null
        private set
    var executor: Executor? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
        executor = null
    }

    class Builder : ExtendableBuilder {
        override val options = HashMap<Any, Any?>()
        override var sessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null
        var resolutionSelector: ResolutionSelector? = null
        var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST
        var outputImageFormat = OUTPUT_IMAGE_FORMAT_YUV_420_888

        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun setBackpressureStrategy(strategy: Int) = apply { backpressureStrategy = strategy }
        fun setOutputImageFormat(format: Int) = apply { outputImageFormat = format }

        fun build() = ImageAnalysis(this)
    }
}
