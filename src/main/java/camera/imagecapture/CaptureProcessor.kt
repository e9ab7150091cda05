/*
 * Gathers unrelated callbacks behind one class: the kind number picks a role, and target holds the
 * object that role acts on. Each method casts target to the type it expects, so it works only on
 * an instance built with a matching kind and target. Animation callbacks post start, completion,
 * error and dismiss events to a platform view's coroutine scope. Future and reply callbacks
 * forward results or failures to a completer or a platform reply. Image methods turn a captured
 * YUV or JPEG packet into a JPEG byte packet, and other roles resolve which optional camera
 * features can run together, write protobuf groups and map network capabilities to transport
 * names.
 */
package camera.imagecapture

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Size

import androidx.camera.core.CameraControl.OperationCanceledException
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.internal.CameraUseCaseAdapter.CameraException
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.utils.ImageUtil.CodecFailedException
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.protobuf.W_2
import androidx.datastore.preferences.protobuf.i0_2
import androidx.datastore.preferences.protobuf.q_2
import androidx.exifinterface.media.ExifInterface

import camera.FocusResult
import camera.ImageAnalysis
import camera.ImageCapture
import camera.ImageProxy
import camera.Preview
import camera.PreviewSurface
import camera.SessionConfig
import camera.UseCase

import camerainternal.CameraInfo
import camerainternal.Quirks

import com.google.android.gms.internal.mlkit_vision_face_bundled.F5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.X5_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.k5_2
import com.google.firebase.datastorage.JavaDataStorage

import com.google.common.base.Preconditions
import com.google.common.util.concurrent.ListenableFuture

import vap.AnimationConfig

import kotlinx.coroutines.launch

import events.CompleteEventTask
import events.DismissEventTask
import events.ErrorEventTask
import app.vap.VapPlatformView
import events.StartEventTask

import feature.Feature

import featuregroup.FeatureGroup
import featuregroup.UseCaseType

import featureresult.ResolutionResult
import featureresult.Supported
import featureresult.Unsupported
import featureresult.UnsupportedUseCases

import features.OptionFeature

import functions.Mapper

import futures.AsyncFunction
import futures.FutureCallback
import futures.FutureChain
import futures.Futures
import futures.ListFuture

import imaging.ProcessingInput

import io.flutter.view.TextureRegistry.SurfaceProducer

import anim.AnimListener

import packets.ByteArrayPacket

import platform.Replies
import platform.Reply

import registry.Registry

import sources.SourceFlow

import storage.CorruptionHandler

import store.DataSource
import store.MappingCollector

import stream.DataCollector
import stream.DataFlow

import transform.Exif

import values.ValueFactory

import wrappers.Wrappers

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.atomic.AtomicInteger

class CaptureProcessor : CorruptionHandler, CallbackToFutureAdapter.Resolver<Any?>, AsyncFunction<Any?, Any?>, FutureCallback<Any?>,
    AnimListener, DataFlow<Any?>, DataSource, SurfaceProducer.Callback {

    /** Selects which of the roles below this instance serves. */
    @JvmField
    val kind: Int

    /**
     * Role-specific object. A kind paired with the wrong target type fails with ClassCastException
     * only when a role method runs.
     */
    @JvmField
    var target: Any? = null

    /**
     * Takes the role and its object as given, so the caller must pair them correctly.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Builds the protobuf-writer role (kind 27). A null output throws at once. The output's field
     * is pointed back at this instance, and writeGroup later hands that field to the schema.
     */
    constructor(output: q_2) {
        kind = 27
        Objects.requireNonNull(output, "output")
        target = output
        output.a = this
    }

    /**
     * Kinds 5 and 14 start with a fresh Registry or a zeroed AtomicInteger. Any other kind leaves
     * target null.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> target = Registry()
            14 -> target = AtomicInteger(0)
        }
    }

    /**
     * Kind 13 holds the device's IncorrectJpegMetadataQuirk, or null when the quirks do not
     * include it. Any other kind wraps a nested kind-13 instance, which is the layout
     * buildProcessedImage reads through target.target.
     */
    constructor(quirks: Quirks, kind: Int) {
        this.kind = kind
        target = when (kind) {
            13 -> quirks.get(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
            else -> CaptureProcessor(quirks, 13)
        }
    }

    /**
     * Posts the start event only when the view has a coroutine scope; with a null scope the event
     * is dropped. The completion, error and dismiss callbacks below follow the same pattern.
     */
    override fun onStart() {
        val bridge = target as VapPlatformView
        val scope = bridge.scope
        if (scope != null) {
            scope.launch { StartEventTask(bridge, null)(this) }
        }
    }

    /**
     * The mapper runs synchronously before the future is built, so its exceptions are thrown to
     * the caller rather than carried in the returned future.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> {
        return Futures.immediateFuture((target as Mapper).apply(input))
    }

    override fun onComplete() {
        val bridge = target as VapPlatformView
        val scope = bridge.scope
        if (scope != null) {
            scope.launch { CompleteEventTask(bridge, null)(this) }
        }
    }

    /**
     * No event is posted for individual frames.
     */
    override fun onRender(frameIndex: Int, config: AnimationConfig) {}

    override fun onFailed(errorType: Int, errorMsg: String?) {
        // Builds the payload for the error event. A null message becomes "unknown error", so the
        // map holds no null values.
        val result = mapOf(
            Pair("status", "failure"),
            Pair("errorType", errorType),
            Pair("errorMsg", errorMsg ?: "unknown error")
        )
        val bridge = target as VapPlatformView
        val scope = bridge.scope
        if (scope != null) {
            scope.launch { ErrorEventTask(bridge, result, null)(this) }
        }
    }

    override fun onDestroy() {
        val bridge = target as VapPlatformView
        val scope = bridge.scope
        if (scope != null) {
            scope.launch { DismissEventTask(bridge, null)(this) }
        }
    }

    override fun handleCorruption(exception: CorruptionException): Any? {
        return JavaDataStorage.b((target as com.google.firebase.datastorage.a_2).b, exception)
    }

    /**
     * Attaches the completer at most once per chain or list; a second attach fails checkState with
     * IllegalStateException. Kind 8 expects a FutureChain target and every other kind a
     * ListFuture. The returned string only labels the completer.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        when (kind) {
            8 -> {
                val chain = target as FutureChain
                Preconditions.checkState(chain.completer == null, "The result can only set once!")
                chain.completer = completer
                return "FutureChain[$chain]"
            }

            else -> {
                val listFuture = target as ListFuture
                Preconditions.checkState(listFuture.completer == null, "The result can only set once!")
                listFuture.completer = completer
                return "ListFuture[$this]"
            }
        }
    }

    /**
     * Accepts every animation config unchanged.
     */
    override fun onConfigReady(config: AnimationConfig): Boolean {
        return true
    }

    @Throws(Exception::class)
    fun process(input: Any?): Any? {
        // Dispatches on the packet's image format. YUV_420_888 is encoded to JPEG, JPEG and JPEG_R
        // bytes are copied through, and any other format throws IllegalArgumentException.
        val captureRequest = input as ProcessingInput
        val image = captureRequest.packet
        // The finally block closes the ImageProxy on success, on encoding failure and on an
        // unexpected format alike. Both branches build their byte array before the close runs.
        val imageOut: ByteArrayPacket = try {
            val format = image.getFormat()
            when (format) {
                ImageFormat.YUV_420_888 -> {
                    encodeJpegImage(captureRequest)
                }

                ImageFormat.JPEG, ImageFormat.JPEG_R -> {
                    buildProcessedImage(captureRequest, format)
                }

                else -> {
                    throw IllegalArgumentException("Unexpected format: " + format)
                }
            }
        } finally {
            (image.getData() as ImageProxy).close()
        }

        return imageOut
    }

    override fun onFailure(t: Throwable) {
        // Kind 10 fails the completer, and kinds 19, 20 and 23 report every error. All other kinds
        // treat an OperationCanceledException as a success with a null value and report only the
        // remaining errors.
        when (kind) {
            10 -> (target as CallbackToFutureAdapter.Completer<Any?>).setException(t)
            19, 20, 23 -> Replies.error(t, target as Reply)
            else -> {
                val reply = target as Reply
                if (t is OperationCanceledException) {
                    Replies.success(null, reply)
                } else {
                    Replies.error(t, reply)
                }
            }
        }
    }

    /**
     * Tries the optional features one by one, first with the feature added and then without it,
     * and returns the first combination that the camera supports.
     */
    fun resolveFeatures(
        sessionConfig: SessionConfig,
        optionalFeatures: ArrayList<Feature>,
        index: Int,
        selectedFeatures: List<Feature>
    ): ResolutionResult {
        // This is the base case, reached once every optional feature has been decided. For
        // example, optional [A, B] are tried as {A, B}, {A}, {B}, then {}. A supported set that
        // includes an earlier-listed feature is therefore always found before any set without it.
        if (index >= optionalFeatures.size) {
            // Set union drops equal features, so a feature that is both chosen and required counts
            // once in the type check below.
            val features = selectedFeatures union sessionConfig.requiredFeatures

            // A group may hold only one feature of each type.
            for (featureType in features.map { it.featureType }.distinct()) {
                val sameType = features.filter { it.featureType == featureType }
                if (sameType.size > 1) {
                    return Unsupported.INSTANCE
                }
            }

            // The target must be a CameraInfo for this role.
            val cameraInfo = target as CameraInfo
            val featureGroup = FeatureGroup(features)
            // Each feature must pass its own isSupported check before the combined check runs.
            for (feature in features) {
                if (!feature.isSupported(sessionConfig, cameraInfo)) {
                    return Unsupported.INSTANCE
                }
            }
            // The combined check signals an unsupported group by throwing. Either caught exception
            // type maps to Unsupported, while any other exception propagates to the caller.
            try {
                k5_2.a(cameraInfo, sessionConfig, featureGroup)
            } catch (e: IllegalArgumentException) {
                return Unsupported.INSTANCE
            } catch (e: CameraException) {
                return Unsupported.INSTANCE
            }
            return Supported(FeatureGroup(features))
        }
        // Recurses with the feature at index included first, and tries the branch without it only
        // when that fails. The search can therefore visit 2^n subsets for n optional features.
        val nextIndex = index + 1
        val result = resolveFeatures(
            sessionConfig, optionalFeatures, nextIndex, selectedFeatures + optionalFeatures[index]
        )
        if (result is Supported) {
            return result
        }
        return resolveFeatures(sessionConfig, optionalFeatures, nextIndex, selectedFeatures)
    }

    /**
     * Collects the source flow into a MappingCollector that wraps the given collector.
     */
    override suspend fun collect(collector: DataCollector<Any?>) {
        (target as SourceFlow).collect(MappingCollector(collector, 0))
    }

    override fun onSuccess(result: Any?) {
        // Kind 10 completes the completer; if setting the value throws, that throwable fails the
        // completer instead. Kinds 19 to 21 and 23 reply with no value, and kind 22 replies with a
        // FocusResult. Every other kind casts the result to Int and widens it to Long, which fails
        // for any other type.
        when (kind) {
            10 -> {
                val completer = target as CallbackToFutureAdapter.Completer<Any?>
                try {
                    completer.set(result)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }

            19, 20, 21, 23 -> Replies.success(null, target as Reply)
            22 -> Replies.success(result as FocusResult, target as Reply)
            else -> Replies.success((result as Int).toLong(), target as Reply)
        }
    }

    override fun onSurfaceAvailable() {}

    /**
     * Releases the surface before completing its completer with null, so anyone waiting on it
     * resumes only after the release.
     */
    override fun onSurfaceCleanup() {
        val surface = target as PreviewSurface
        surface.release()
        surface.completer.set(null)
    }

    /**
     * Copies the first plane's JPEG bytes into a new array. When the device has the metadata
     * quirk, the bytes may first be trimmed so they start at a nested image.
     */
    fun buildProcessedImage(captureRequest: ProcessingInput, format: Int): ByteArrayPacket {
        val image = captureRequest.packet
        // The target must be a quirk-holding instance from the Quirks constructor, whose own
        // target is the quirk or null.
        val quirkHolder = target as CaptureProcessor
        val imageProxy = image.getData() as ImageProxy
        val incorrectJpegMetadataQuirk = quirkHolder.target as IncorrectJpegMetadataQuirk?
        var jpegBytes: ByteArray
        val buffer = imageProxy.getPlanes()[0].getBuffer()
        if (incorrectJpegMetadataQuirk != null) {
            val capacity = buffer.capacity()
            jpegBytes = ByteArray(capacity)
            buffer.rewind()
            buffer.get(jpegBytes)
            var nestedStartIndex = 0
            // Bytes 0 and 1 hold the JPEG start-of-image marker, so both the segment walk and the
            // nested search begin at index 2.
            var searchIndex = 2
            var segmentIndex = 2
            while (true) {
                // A segment needs its two marker bytes and two length bytes inside the buffer. A
                // missing 0xFF or too few remaining bytes is treated as a broken header.
                if (segmentIndex + 4 <= capacity && jpegBytes[segmentIndex] == 0xFF.toByte()) {
                    // Step over the marker segments by their lengths until the start-of-scan marker.
                    if (jpegBytes[segmentIndex + 1] != 0xDA.toByte()) {
                        // The big-endian length covers its own two bytes but not the marker, hence
                        // the extra 2. For example, at index 2 the bytes FF E1 00 10 give length
                        // 16, so the next marker is read at 2 + 16 + 2 = 20.
                        segmentIndex += (((jpegBytes[segmentIndex + 2].toInt() and 0xFF) shl 8) or
                            (jpegBytes[segmentIndex + 3].toInt() and 0xFF)) + 2
                        continue
                    }
                } else {
                    // The header is broken, so look for the start-of-image marker of the nested image.
                    while (true) {
                        val next = searchIndex + 1
                        if (next >= capacity) {
                            nestedStartIndex = -1
                            break
                        }
                        if (jpegBytes[searchIndex] == 0xFF.toByte() && jpegBytes[next] == 0xD8.toByte()) {
                            nestedStartIndex = searchIndex
                            break
                        }
                        searchIndex = next
                    }

                    // Keep the bytes as they are if no start-of-image marker is found.
                    if (nestedStartIndex == -1) {
                        break
                    }
                }
                // This is reached either at the start-of-scan marker or after a nested marker is
                // found. At the start-of-scan marker nestedStartIndex is still 0, so the array is
                // only cut to the buffer limit. After a nested marker is found, everything before
                // it is dropped; for example, a nested FF D8 at index 500 keeps bytes 500 up to
                // the limit.
                jpegBytes = Arrays.copyOfRange(jpegBytes, nestedStartIndex, buffer.limit())
                break
            }
        } else {
            jpegBytes = ByteArray(buffer.capacity())
            buffer.rewind()
            buffer.get(jpegBytes)
        }

        val exif = image.getExif()
        // A missing Exif throws NullPointerException here, so no packet is built without metadata.
        Objects.requireNonNull(exif)
        // Size, crop, rotation and transform pass through unchanged because the JPEG bytes are not
        // re-encoded.
        val size = image.getSize()
        val cropRect = image.getCropRect()
        val rotationDegrees = image.getRotationDegrees()
        val sensorToBuffer = image.getSensorToBufferTransform()
        val captureResult = image.getCameraCaptureResult()
        return ByteArrayPacket(
            jpegBytes, exif, format, size,
            cropRect, rotationDegrees, sensorToBuffer, captureResult
        )
    }

    /** Writes a message as a protobuf group field. */
    @Throws(IOException::class)
    fun writeGroup(fieldNumber: Int, message: Any?, schema: i0_2<Any?>) {
        // The target must be the output this instance was constructed with.
        val output = target as q_2
        val value = message as W_2
        // The values 3 and 4 match the protobuf start-group and end-group wire types, so the
        // schema's output for the message sits between them under the same field number.
        output.z(fieldNumber, 3)
        schema.c(value, output.a)
        output.z(fieldNumber, 4)
    }

    companion object {
        @JvmStatic
        fun networkTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            val list = ArrayList<String>()
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                ) {
                    list.add("wifi")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    list.add("ethernet")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    list.add("vpn")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    list.add("mobile")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    list.add("bluetooth")
                }
                // The satellite transport constant exists only from API 35, so older versions skip
                // this check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
                    list.add("satellite")
                }
                // An internet network whose transports match none of the checks above is reported
                // as [other].
                if (list.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    list.add("other")
                }
                if (list.isEmpty()) {
                    list.add("none")
                }
                return list
            }
            list.add("none")
            return list
        }

        /**
         * Returns the use cases that the feature needs when none of them is bound, or null when
         * the feature has what it needs.
         */
        @JvmStatic
        fun findUnsupportedUseCases(feature: Feature, useCases: List<UseCase>): UnsupportedUseCases? {
            val hasImageCapture = useCases.any { it is ImageCapture }
            val hasPreviewOrVideo = useCases.any { it is Preview || F5_2.c(it) }
            val hasPreviewVideoOrAnalysis = useCases.any { it is Preview || it is ImageAnalysis || F5_2.c(it) }
            val hasVideo = useCases.any { F5_2.c(it) }
            // Branches on the declaration order of the feature type and, for type 2, of its
            // option. Ordinals above 4 throw NoWhenBranchMatchedException, and options other than
            // 2 and 3 need no use case. For example, a type-3 feature with no ImageCapture bound
            // returns an UnsupportedUseCases naming the image capture type.
            val requiredUseCases: String? = when (feature.featureType.ordinal) {
                0 -> if (hasPreviewOrVideo) null else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE}"
                1 -> if (hasPreviewVideoOrAnalysis) {
                    null
                } else {
                    "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE} or ${UseCaseType.IMAGE_ANALYSIS}"
                }

                // Features of this type must be OptionFeature, or the cast throws
                // ClassCastException.
                2 -> when ((feature as OptionFeature).option.ordinal) {
                    2 -> if (hasVideo) null else UseCaseType.VIDEO_CAPTURE.toString()
                    3 -> if (hasPreviewVideoOrAnalysis) {
                        null
                    } else {
                        "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE} or ${UseCaseType.IMAGE_ANALYSIS}"
                    }

                    else -> null
                }

                3 -> if (hasImageCapture) null else UseCaseType.IMAGE_CAPTURE.toString()
                4 -> if (hasVideo) null else UseCaseType.VIDEO_CAPTURE.toString()
                else -> throw NoWhenBranchMatchedException()
            }
            if (requiredUseCases != null) {
                return UnsupportedUseCases(requiredUseCases, feature)
            }
            return null
        }

        /**
         * Encodes a YUV_420_888 image to JPEG bytes. The piece of the image to encode is given by
         * the crop rectangle, and the rotation degrees are passed to the encoder.
         */
        @JvmStatic
        @Throws(ImageCaptureException::class)
        fun encodeJpegImage(captureRequest: ProcessingInput): ByteArrayPacket {
            val image = captureRequest.packet
            val imageProxy = image.getData() as ImageProxy
            val cropRect = image.getCropRect()
            val jpegBytes: ByteArray
            try {
                // A codec failure becomes an ImageCaptureException that wraps it, so callers
                // handle a single exception type.
                jpegBytes = X5_2.c(imageProxy, cropRect, captureRequest.jpegQuality, image.getRotationDegrees())
            } catch (e: CodecFailedException) {
                throw ImageCaptureException(
                    1,
                    "Failed to encode the image to JPEG.", e
                )
            }

            val exif: Exif
            try {
                // The Exif is read back from the encoded bytes, so it reflects what the encoder
                // wrote.
                exif = Exif(ExifInterface(ByteArrayInputStream(jpegBytes)))
            } catch (e: IOException) {
                throw ImageCaptureException(
                    0,
                    "Failed to extract Exif from YUV-generated JPEG", e
                )
            }

            // The JPEG holds only the crop, so its size equals the crop and the new crop rectangle
            // covers the whole image. For example, crop (100, 50, 740, 530) gives a 640 by 480
            // image, crop (0, 0, 640, 480) and a transform shifted by (-100, -50).
            val outputJpegSize = Size(cropRect.width(), cropRect.height())
            val outputCropRect = Rect(0, 0, cropRect.width(), cropRect.height())
            val rotationDegrees = image.getRotationDegrees()
            val sensorToBuffer = image.getSensorToBufferTransform()
            // The output is cropped, so the transform must start at the crop origin.
            val outputTransform = Matrix(sensorToBuffer)
            outputTransform.postTranslate(-cropRect.left.toFloat(), -cropRect.top.toFloat())
            val captureResult = image.getCameraCaptureResult()
            return ByteArrayPacket(
                jpegBytes, exif, ImageFormat.JPEG, outputJpegSize,
                outputCropRect, rotationDegrees, outputTransform, captureResult
            )
        }

        @JvmStatic
        fun fromValue(value: Int): CaptureProcessor {
            return CaptureProcessor(Wrappers.wrap(ValueFactory.of(value)), 18)
        }
    }
}
