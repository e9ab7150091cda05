package app.render

import android.content.Context
import com.zalrelin.effects.NativeLibraryMissingException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.zip.ZipFile
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.nnapi.NnApiDelegate
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

/**
 * Two-stage face landmark pipeline:
 * 1. A face detector over 896 anchors (bounding box + 6 keypoints) finds a rotated square ROI.
 * 2. A landmark model regresses 468 or 478 points (x, y, z) inside that ROI.
 * While a face stays present, the next ROI is derived from the current landmarks instead of
 * running the detector again.
 */
class FaceLandmarker2(
    context: Context,
    val inputWidth: Int,
    val inputHeight: Int,
    requestedDelegate: Delegate,
    model: ModelSize,
) {
    companion object {
        /**
         * Detector crops are IMG×IMG pixels; decodeBoxes also divides regressor outputs by IMG to
         * turn them into normalised offsets.
         */
        private const val IMG = 128 // detector input size
        /**
         * Must equal the number of anchors the grid in init produces; the check there fails
         * construction otherwise.
         */
        private const val DET_ANCHORS = 896
        private const val NUM_KEYPOINTS = 6
        private const val DET_SCORES = DET_ANCHORS
        /**
         * Minimum sigmoid score for an anchor to enter weightedNms; when no anchor reaches it, the
         * frame reports no face.
         */
        private const val SCORE_THRESH = 0.3f
        /**
         * Candidates whose IoU with the top-scoring box exceeds this value are merged into its
         * score-weighted average.
         */
        private const val IOU_THRESH = 0.3f
        private const val BYTES_PER_FLOAT = 4

        // A MediaPipe .task is a ZIP archive; the bundled asset may carry bytes before its first local header.
        private val ZIP_LOCAL_HEADER_SIG = byteArrayOf(0x50, 0x4B, 0x03, 0x04)

        /** Size of the extracted .task in the cache; any other size triggers a fresh extraction. */
        private const val EXPECTED_TASK_SIZE = 3_758_594L
    }

    /**
     * Normalised anchor centres interleaved as (x, y) per anchor, 1792 floats in all; decodeBoxes
     * adds them to the regressor offsets.
     */
    private val anchors: FloatArray

    private val detInterpreter: Interpreter
    private val landmarkInterpreter: Interpreter
    /**
     * Set only when the NNAPI landmark interpreter was built successfully, so that close can
     * release it.
     */
    private var nnapiDelegate: NnApiDelegate? = null

    // Full 478-point landmark model, loaded lazily on CPU when the light model is in use.
    private val fullModelBuffer: ByteBuffer?
    private var cpuInterpreter: Interpreter? = null

    /**
     * TensorFlow Lite takes ByteBuffer tensors as direct buffers in native byte order; every
     * buffer is rewound before a run and again before its results are read.
     */
    private val detInputBuffer: ByteBuffer
    private val detRegressorBuffer: ByteBuffer
    private val detScoreBuffer: ByteBuffer

    /**
     * The light variant takes a 192-pixel crop and yields 468 points; the other takes a 256-pixel
     * crop and yields 478.
     */
    private val isLight = model == ModelSize.LIGHT
    private val landmarkInputSize = if (isLight) 192 else 256
    private val landmarkCount = if (isLight) 468 else 478
    private val landmarkInputBuffer: ByteBuffer
    private val landmarkOutputBuffer: ByteBuffer
    private val landmarkPresenceBuffer: ByteBuffer // 1 float (presence logit)
    /**
     * These three buffers exist only for the light variant and feed the 256-pixel full-model pass.
     * They are unwrapped with !! only when fullInterpreter is non-null, and that requires
     * fullModelBuffer, which is set only when isLight.
     */
    private val fullInputBuffer: ByteBuffer?
    private val fullOutputBuffer: ByteBuffer?
    private val fullScoreBuffer: ByteBuffer?

    private val boxMinX = FloatArray(DET_ANCHORS)
    private val boxMinY = FloatArray(DET_ANCHORS)
    private val boxMaxX = FloatArray(DET_ANCHORS)
    private val boxMaxY = FloatArray(DET_ANCHORS)
    /**
     * Per-anchor sigmoid scores written by decodeBoxes; weightedNms reads them but never changes
     * them.
     */
    private val detScores = FloatArray(DET_SCORES)
    /**
     * Stored as [keypoint][anchor] so that weightedNms can average one keypoint across anchors.
     */
    private val keypointX = Array(NUM_KEYPOINTS) { FloatArray(DET_ANCHORS) }
    private val keypointY = Array(NUM_KEYPOINTS) { FloatArray(DET_ANCHORS) }

    /**
     * Scratch for weightedNms: its first n entries hold the candidate anchors sorted by descending
     * score.
     */
    private val candidateIndices = IntArray(DET_ANCHORS)
    /**
     * Cleared for every anchor at the start of each weightedNms call.
     */
    private val suppressed = BooleanArray(DET_ANCHORS)

    // Difference between the full and the light model's landmarks, added between refreshes.
    private val landmarkDelta = FloatArray(1404)
    /**
     * Copy of the light-model landmarks (468 × 3 = 1404 floats), taken on a refresh frame before
     * the full model overwrites them.
     */
    private val previousLandmarks = FloatArray(1404)
    /**
     * True while landmarkDelta is valid. It is cleared when a refresh is rejected, when the face
     * is lost, or when no refresh interval applies.
     */
    private var hasLandmarkCorrection = false
    /**
     * Counts tracked frames since the last refresh. Because of short-circuit evaluation in detect,
     * it advances only when no detection ran and a correction is held.
     */
    private var framesSinceRefresh = 0

    /**
     * Null means no face is tracked, so the next detect call runs the detector; otherwise it holds
     * the square ROI derived from the previous frame's landmarks.
     */
    private var previousRoi: DirectRoi? = null

    /**
     * Scratch for cropToBuffer, sized for the largest crop (256×256 RGB); smaller crops use only
     * the first size*size*3 floats.
     */
    private val warpedPixels = FloatArray(256 * 256 * 3)

    /**
     * NaN marks that no previous ROI centre exists, which turns off motion extrapolation in
     * detect.
     */
    private var lastCenterX = Float.NaN
    private var lastCenterY = Float.NaN

    /**
     * Presence statistics over a window of up to 30 calls; logPresenceStats resets them.
     */
    private var minPresence = 1f
    private var scoreSum = 0f
    private var scoreCount = 0
    private var frameCounter = 0
    /**
     * Timing accumulators in nanoseconds, reset every 30 frames in detect; detectCount counts only
     * the frames where the detector ran.
     */
    private var preprocessNanos = 0L
    private var inferenceNanos = 0L
    private var detectNanos = 0L
    private var detectCount = 0
    private var frameTotal = 0

    /**
     * The order of steps matters here: the anchor grid and buffers come first, then the native
     * library, which must be loaded before any Interpreter exists, then model extraction and
     * interpreter creation.
     */
    init {
        // deterministic SSD anchor grid
        val strides = intArrayOf(8, 16, 16, 16)
        // A run of equal strides shares one feature map, with two anchors per stride in the run.
        // Strides 8, 16, 16, 16 give a 16×16 map with 2 anchors per cell (512) and an 8×8 map with
        // 6 per cell (384), 896 in all.
        val anchorList = ArrayList<Float>(DET_ANCHORS * 2)
        var layer = 0
        while (layer < strides.size) {
            var anchorsPerCell = 0
            var lastLayer = layer
            var scan = layer
            // Consumes every consecutive layer that has the same stride; lastLayer ends one past
            // the run, so the outer loop resumes at the next distinct stride.
            while (scan < strides.size && strides[scan] == strides[layer]) {
                anchorsPerCell += 2
                lastLayer = scan + 1
                scan++
            }
            val featureMap = ceil(IMG.toFloat() / strides[layer]).toInt()
            for (y in 0 until featureMap) {
                for (x in 0 until featureMap) {
                    repeat(anchorsPerCell) {
                        // Anchor centres are cell centres in [0, 1]; on the 16×16 map, cell x = 3
                        // gives (3 + 0.5) / 16 = 0.21875.
                        anchorList += (x + 0.5f) / featureMap
                        anchorList += (y + 0.5f) / featureMap
                    }
                }
            }
            layer = lastLayer
        }
        check(anchorList.size == DET_ANCHORS * 2) { "anchor count ${anchorList.size / 2} != $DET_ANCHORS" }
        anchors = anchorList.toFloatArray()

        // Detector input: 128×128 RGB floats.
        detInputBuffer = ByteBuffer.allocateDirect(IMG * IMG * 3 * BYTES_PER_FLOAT).order(
            ByteOrder.nativeOrder()
        )
        // regressor output: 896 anchors × 16 floats (4 bbox + 6×2 keypoints)
        detRegressorBuffer = ByteBuffer.allocateDirect(DET_ANCHORS * 16 * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
        // One score logit per anchor.
        detScoreBuffer = ByteBuffer.allocateDirect(DET_SCORES * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())

        landmarkInputBuffer = ByteBuffer.allocateDirect(landmarkInputSize * landmarkInputSize * 3 * BYTES_PER_FLOAT).order(
            ByteOrder.nativeOrder()
        )
        landmarkOutputBuffer = ByteBuffer.allocateDirect(landmarkCount * 3 * BYTES_PER_FLOAT).order(
            ByteOrder.nativeOrder()
        )
        // A single float, the presence logit, which detect turns into a probability with a
        // sigmoid.
        landmarkPresenceBuffer = ByteBuffer.allocateDirect(BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())

        fullInputBuffer = if (isLight) ByteBuffer.allocateDirect(
            256 * 256 * 3 * BYTES_PER_FLOAT
        ).order(ByteOrder.nativeOrder()) else null
        fullOutputBuffer = if (isLight) ByteBuffer.allocateDirect(
            478 * 3 * BYTES_PER_FLOAT
        ).order(ByteOrder.nativeOrder()) else null
        fullScoreBuffer = if (isLight) ByteBuffer.allocateDirect(BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()) else null

        // libtensorflowlite_jni.so must be loaded once before the first Interpreter is created.
        synchronized(ModelLoader) {
            // The flag is set only after a load succeeds, so later instances skip loading. It is
            // read and written under the ModelLoader lock, so two constructors cannot both load
            // the library.
            if (!ModelLoader.bundleReady) {
                try {
                    System.loadLibrary("tensorflowlite_jni")
                } catch (e: UnsatisfiedLinkError) {
                    // If the system loader cannot find the library, a file located by
                    // ModelLoader.findModelFile is loaded by absolute path; if none is found,
                    // construction fails with NativeLibraryMissingException.
                    val dir = ModelLoader.findModelFile("lib", "tensorflowlite_jni")
                        ?: throw NativeLibraryMissingException("libtensorflowlite_jni.so")
                    System.load(dir.absolutePath)
                }
                ModelLoader.bundleReady = true
            }
        }

        // Extract the .task once into the cache; if the ZIP starts at an offset, shift the
        // central directory offsets so the cached file is a plain ZIP.
        val cacheFile = File(context.cacheDir, "face_landmarker_extracted.task")
        // A cached file whose length differs from this constant is rewritten, so a partial or
        // stale extraction gets replaced.
        val expectedBlobSize = EXPECTED_TASK_SIZE
        if (!cacheFile.exists() || cacheFile.length() != expectedBlobSize) {
            val rawTask = ModelLoader.readAssetBytes(context, "face_landmarker.task")
            var embeddedZipOffset = -1
            // Finds the first occurrence of the four-byte local-header signature; its index is the
            // number of bytes that precede the archive.
            search@ for (i in 0..rawTask.size - ZIP_LOCAL_HEADER_SIG.size) {
                for (k in ZIP_LOCAL_HEADER_SIG.indices) {
                    if (rawTask[i + k] != ZIP_LOCAL_HEADER_SIG[k]) continue@search
                }
                embeddedZipOffset = i
                break
            }
            check(embeddedZipOffset >= 0) {
                "no ZIP local-header signature found in face_landmarker.task (corrupt asset?)"
            }

            // When the archive starts at offset 0, the asset is written unchanged. Otherwise the
            // leading bytes are dropped and every stored absolute offset must be reduced by the
            // same amount, or ZipFile would look for entries at the wrong positions.
            val needsCentralDirPatch = embeddedZipOffset != 0
            val blob = if (!needsCentralDirPatch) {
                rawTask
            } else {
                val slice = rawTask.copyOfRange(embeddedZipOffset, rawTask.size)
                val eocdSig = byteArrayOf(0x50, 0x4B, 0x05, 0x06)
                var eocdPos = -1
                // The ZIP end-of-central-directory record is at least 22 bytes long, so the scan
                // starts at the last position where it can begin and walks backwards, finding the
                // last such record.
                val eocdScanStart = slice.size - 22
                scan@ for (i in eocdScanStart downTo 0) {
                    if (slice[i] == eocdSig[0] && slice[i + 1] == eocdSig[1] &&
                        slice[i + 2] == eocdSig[2] && slice[i + 3] == eocdSig[3]) {
                        eocdPos = i; break@scan
                    }
                }
                check(eocdPos >= 0) { "no EOCD record found in face_landmarker.task (corrupt asset?)" }
                // In the ZIP format, the two bytes at offset 10 of that record give the total
                // number of central-directory entries, and the four bytes at offset 16 give the
                // directory's start; both are little-endian.
                val cdEntryCount = (slice[eocdPos + 10].toInt() and 0xFF) or
                    ((slice[eocdPos + 11].toInt() and 0xFF) shl 8)
                val cdOffsetPos = eocdPos + 16
                // The start offset is rebased and written back at once. For example, with 64
                // leading bytes a stored 5000 becomes 4936, which is also where the walk below
                // begins.
                var cdPos = ((slice[cdOffsetPos].toInt() and 0xFF) or
                    ((slice[eocdPos + 17].toInt() and 0xFF) shl 8) or
                    ((slice[eocdPos + 18].toInt() and 0xFF) shl 16) or
                    ((slice[eocdPos + 19].toInt() and 0xFF) shl 24)) - embeddedZipOffset
                ByteWriter.writeIntLE(cdOffsetPos, cdPos, slice)
                for (i in 0 until cdEntryCount) {
                    // Each entry must begin with the central-directory signature; all of its bytes
                    // are below 0x80, so comparing the signed byte values needs no masking.
                    if (slice[cdPos].toInt() != 0x50 || slice[cdPos + 1].toInt() != 0x4B ||
                        slice[cdPos + 2].toInt() != 0x01 || slice[cdPos + 3].toInt() != 0x02) {
                        check(false) { "central directory entry $i: bad signature at $cdPos (offset patch math wrong)" }
                    }
                    // The name, extra-field and comment lengths at offsets 28, 30 and 32 fix the
                    // entry's size: the 46-byte fixed header plus all three.
                    val nameLen = (slice[cdPos + 28].toInt() and 0xFF) or ((slice[cdPos + 29].toInt() and 0xFF) shl 8)
                    val extraLen = (slice[cdPos + 30].toInt() and 0xFF) or ((slice[cdPos + 31].toInt() and 0xFF) shl 8)
                    val commentLen = (slice[cdPos + 32].toInt() and 0xFF) or ((slice[cdPos + 33].toInt() and 0xFF) shl 8)
                    // The local-header offset at offset 42 is rebased the same way as the
                    // directory start.
                    val localHeaderOffset = (slice[cdPos + 42].toInt() and 0xFF) or
                        ((slice[cdPos + 43].toInt() and 0xFF) shl 8) or
                        ((slice[cdPos + 44].toInt() and 0xFF) shl 16) or
                        ((slice[cdPos + 45].toInt() and 0xFF) shl 24)
                    ByteWriter.writeIntLE(
                        cdPos + 42,
                        localHeaderOffset - embeddedZipOffset,
                        slice
                    )
                    cdPos += 46 + nameLen + extraLen + commentLen
                }
                slice
            }
            // The archive written here, rebased or not, is what ZipFile opens next.
            cacheFile.writeBytes(blob)
        }
        // Read the two sub-models, then build each interpreter on a direct ByteBuffer.
        var detBytes: ByteArray? = null
        var landmarkBytes: ByteArray? = null
        // Both sub-models are read fully into memory; a missing entry only raises
        // IllegalArgumentException after the archive has been closed.
        ZipFile(cacheFile).use { zip ->
            val detEntry = zip.getEntry("face_detector.tflite")
            val landmarkEntry = zip.getEntry("face_landmarks_detector.tflite")
            if (detEntry != null) {
                detBytes = zip.getInputStream(detEntry).use { it.readBytes() }
            }
            if (landmarkEntry != null) {
                landmarkBytes = zip.getInputStream(landmarkEntry).use { it.readBytes() }
            }
        }
        val det = detBytes ?: throw IllegalArgumentException("face_detector.tflite not found in face_landmarker.task")
        val lm = landmarkBytes ?: throw IllegalArgumentException("face_landmarks_detector.tflite not found in face_landmarker.task")
        // Each model is copied into a direct native-order buffer and rewound after put, so the
        // interpreter sees it from byte 0.
        val detModel = ByteBuffer.allocateDirect(det.size).order(ByteOrder.nativeOrder())
            .apply { put(det); rewind() }
        val landmarkModel = ByteBuffer.allocateDirect(lm.size).order(ByteOrder.nativeOrder())
            .apply { put(lm); rewind() }
        // With the light model, the landmark interpreter runs the asset face_landmark.tflite, and
        // the archive's landmark model is kept in fullModelBuffer for the on-demand CPU pass.
        // Otherwise the archive's model is the only landmark model.
        val liteFull = if (isLight) {
            val bytes = ModelLoader.readAssetBytes(context, "face_landmark.tflite")
            ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply { put(bytes); rewind() }
        } else null
        val lmModel = liteFull ?: landmarkModel
        if (isLight) fullModelBuffer = landmarkModel else fullModelBuffer = null

        if (requestedDelegate == Delegate.GPU) {
            // A GPU request still runs both interpreters on CPU.
            val cpuOptions = Interpreter.Options().setNumThreads(4)
            val cpuLmOptions = Interpreter.Options().setNumThreads(4)
            detInterpreter = Interpreter(detModel, cpuOptions)
            landmarkInterpreter = Interpreter(lmModel, cpuLmOptions)
        } else if (requestedDelegate == Delegate.NNAPI) {
            // Only the landmark model runs on NNAPI; any failure falls back to CPU.
            var nnapi: NnApiDelegate? = null
            var lmInterpreter: Interpreter? = null
            try {
                // FP16 precision is allowed and NNAPI's own CPU implementation is excluded.
                val nnOpts = NnApiDelegate.Options()
                    .setAllowFp16(true)
                    .setUseNnapiCpu(false)
                    .setExecutionPreference(2) // sustained speed
                nnapi = NnApiDelegate(nnOpts)
                lmInterpreter = Interpreter(lmModel, Interpreter.Options().addDelegate(nnapi))
                nnapi.getNnapiErrno()
            } catch (e: Throwable) {
                e.message
                // Any partly built objects are closed, each in its own try, so a failure while
                // closing one does not skip the other. Both references are then cleared, so the
                // CPU path below is taken.
                try {
                    lmInterpreter?.close()
                } catch (closeError: Throwable) {
                }
                try {
                    nnapi?.close()
                } catch (closeError: Throwable) {
                }
                nnapi = null
                lmInterpreter = null
            }
            // The detector runs on CPU with four threads whatever delegate was requested.
            val detOptions = Interpreter.Options().setNumThreads(4)
            detInterpreter = Interpreter(detModel, detOptions)
            if (lmInterpreter != null) {
                landmarkInterpreter = lmInterpreter
                // Stored only on success, so close releases the delegate exactly when it backs
                // landmarkInterpreter.
                nnapiDelegate = nnapi
            } else {
                landmarkInterpreter = Interpreter(lmModel, Interpreter.Options().setNumThreads(4))
            }
        } else {
            val cpuOptions = Interpreter.Options().setNumThreads(4)
            val cpuLmOptions = Interpreter.Options().setNumThreads(4)
            detInterpreter = Interpreter(detModel, cpuOptions)
            landmarkInterpreter = Interpreter(lmModel, cpuLmOptions)
        }
    }

    /** Maps detector-crop coordinates (u, v in [0, 1]) to image x through [roi]. */
    private fun anchorToImageX(roi: DirectRoi, u: Float, v: Float): Float =
        (u - 0.5f) * roi.w * cos(roi.rotation) + roi.cx - (v - 0.5f) * roi.h * sin(roi.rotation)

    /** Maps detector-crop coordinates (u, v in [0, 1]) to image y through [roi]. */
    private fun anchorToImageY(roi: DirectRoi, u: Float, v: Float): Float =
        (v - 0.5f) * roi.h * cos(roi.rotation) + ((u - 0.5f) * roi.w * sin(roi.rotation) + roi.cy)

    /** Maps [count] model-space landmarks (pixels of an [inputSize] crop) into image space through [roi]. */
    private fun projectLandmarks(raw: FloatBuffer, roi: DirectRoi, out: FloatArray, inputSize: Int, count: Int) {
        // Each raw point is shifted by half a pixel, normalised by the crop size, centred, scaled
        // to the ROI, rotated by roi.rotation and moved to the ROI centre. With inputSize 192 and
        // rotation 0, a raw x of 95.5 gives (96 / 192 − 0.5) · w = 0, which is the ROI centre.
        val cosR = cos(roi.rotation)
        val sinR = sin(roi.rotation)
        for (i in 0 until count) {
            val base = i * 3
            val px = raw.get(base) + 0.5f
            val size = inputSize.toFloat()
            val py = (raw.get(base + 1) + 0.5f) / size
            val lx = (px / size - 0.5f) * roi.w
            val ly = (py - 0.5f) * roi.h
            out[base] = lx * cosR + roi.cx - ly * sinR
            out[base + 1] = ly * cosR + (lx * sinR + roi.cy)
            // Depth is scaled by crop size and ROI width like x, but is not rotated.
            out[base + 2] = raw.get(base + 2) / size * roi.w
        }
        // The 468-point model has no points 468..477, so each block of five is filled with the
        // centroid of a ring of existing points; out must therefore hold at least 478 points.
        if (count < 478) {
            fillIrisPoints(out, firstIrisRing, 468)
            fillIrisPoints(out, secondIrisRing, 473)
        }
    }

    /** Sets the five points starting at [start] to the centroid of the points listed in [ring]. */
    private fun fillIrisPoints(points: FloatArray, ring: IntArray, start: Int) {
        // All ring points are summed before any target is written, so the writes never feed back
        // into the sums.
        var sumZ = 0f
        var sumX = 0f
        var sumY = 0f
        for (index in ring) {
            val base = index * 3
            sumX += points[base]
            sumY += points[base + 1]
            sumZ += points[base + 2]
        }
        val n = ring.size.toFloat()
        for (point in start until start + 5) {
            val base = point * 3
            points[base] = sumX / n
            points[base + 1] = sumY / n
            points[base + 2] = sumZ / n
        }
    }

    /**
     * Counts calls; on the 30th call the window's minimum, sum and count are reset and the counter
     * starts over.
     */
    private fun logPresenceStats() {
        if (++frameCounter < 30) return
        val count = scoreCount
        String.format("%.2f", if (count > 0) scoreSum / count else -1f)
        String.format("%.2f", minPresence)
        minPresence = 1f
        scoreSum = 0f
        scoreCount = 0
        frameCounter = 0
    }

    /**
     * Samples the rotated [roi] of the ARGB [pixels] into a [size]×[size] RGB float tensor with bilinear
     * filtering; channel values are mapped from [0, 255] to [low, 1].
     */
    private fun cropToBuffer(pixels: IntArray, roi: DirectRoi, size: Int, low: Float, buffer: ByteBuffer) {
        // clear resets position and limit, so the asFloatBuffer view taken at the end starts at
        // byte 0.
        buffer.clear()
        val cosR = cos(roi.rotation)
        val sinR = sin(roi.rotation)
        // scale maps 0..255 onto low..1. With low = −1, full intensity gives 255 · 2/255 − 1 = 1
        // and zero gives −1; with low = 0 the range is 0..1.
        val scale = (1f - low) / 255f
        val sizeF = size.toFloat()
        // Each output column steps along the ROI's rotated x axis and each row along its rotated y
        // axis, by the ROI size divided by the crop size.
        val stepW = roi.w / sizeF
        val stepH = roi.h / sizeF
        val colDx = stepW * cosR
        val colDy = stepW * sinR
        val rowDx = -stepH * sinR
        val rowDy = stepH * cosR
        // Samples fall on output pixel centres. With size 128 and roi.w 256, offsetX = 256 ·
        // (0.5/128 − 0.5) = −127, so the first column samples 127 pixels left of the centre before
        // rotation.
        val halfOffset = 0.5f / sizeF - 0.5f
        val offsetX = roi.w * halfOffset
        val offsetY = halfOffset * roi.h
        var rowX = offsetX * cosR + roi.cx - offsetY * sinR
        var rowY = offsetY * cosR + (offsetX * sinR + roi.cy)
        val last = (size - 1).toFloat()
        val width = inputWidth
        val height = inputHeight
        // fast path when every corner of the crop lies safely inside the image
        var inside = true
        // The mapping is affine, so if all four corner samples lie inside [0, width − 2) × [0,
        // height − 2), every sample does. That keeps x0 + 1 and y0 + 1 in range and makes toInt
        // truncation equal to floor for these non-negative values.
        for (corner in 0 until 4) {
            val cu = if ((corner and 1) == 0) 0f else last
            val cv = if ((corner and 2) == 0) 0f else last
            val px = cv * rowDx + (cu * colDx + rowX)
            val py = cv * rowDy + (cu * colDy + rowY)
            if (px < 0f || py < 0f || px >= (width - 2).toFloat() || py >= (height - 2).toFloat()) {
                inside = false
                break
            }
        }
        val out = warpedPixels
        var idx = 0
        if (inside) {
            for (row in 0 until size) {
                var sy = rowY
                var sx = rowX
                for (col in 0 until size) {
                    val x0 = sx.toInt()
                    val y0 = sy.toInt()
                    val i00 = y0 * width + x0
                    val fy = sy - y0
                    // The four neighbours are p10 to the right, p01 below and p11 on the diagonal,
                    // each weighted by its bilinear area.
                    val p00 = pixels[i00]
                    val p10 = pixels[i00 + 1]
                    val i01 = i00 + width
                    val fx = sx - x0
                    val p01 = pixels[i01]
                    val p11 = pixels[i01 + 1]
                    val ix = 1f - fx
                    val iy = 1f - fy
                    val w00 = ix * iy
                    val w10 = iy * fx
                    val w01 = ix * fy
                    val w11 = fy * fx
                    // Channels are unpacked from ARGB ints: bits 16–23 give red, 8–15 green and
                    // 0–7 blue; alpha is ignored.
                    out[idx] = (((p11 shr 16) and 0xff) * w11 + (((p01 shr 16) and 0xff) * w01 +
                        (((p10 shr 16) and 0xff) * w10 + ((p00 shr 16) and 0xff) * w00))) * scale + low
                    out[idx + 1] = (((p11 shr 8) and 0xff) * w11 + (((p01 shr 8) and 0xff) * w01 +
                        (((p10 shr 8) and 0xff) * w10 + ((p00 shr 8) and 0xff) * w00))) * scale + low
                    out[idx + 2] = ((p11 and 0xff) * w11 + ((p01 and 0xff) * w01 +
                        ((p10 and 0xff) * w10 + (p00 and 0xff) * w00))) * scale + low
                    idx += 3
                    sx += colDx
                    sy += colDy
                }
                rowX += rowDx
                rowY += rowDy
            }
        } else {
            // samples outside the image read as black
            for (row in 0 until size) {
                var sy = rowY
                var sx = rowX
                for (col in 0 until size) {
                    // This path uses floor rather than truncation because coordinates can be
                    // negative: −0.3 must give −1, so that the left neighbour falls outside and
                    // reads as 0.
                    val x0 = floor(sx).toInt()
                    val y0 = floor(sy).toInt()
                    val fx = sx - x0
                    val fy = sy - y0
                    var r00 = 0f
                    var g00 = 0f
                    var b00 = 0f
                    // Each neighbour is bounds-checked on its own, so near an edge only the
                    // neighbours outside the image contribute black.
                    if (x0 >= 0 && x0 < width && y0 >= 0 && y0 < height) {
                        val p = pixels[y0 * width + x0]
                        b00 = (p and 0xff).toFloat()
                        g00 = ((p shr 8) and 0xff).toFloat()
                        r00 = ((p shr 16) and 0xff).toFloat()
                    }
                    val x1 = x0 + 1
                    var r10 = 0f
                    var g10 = 0f
                    var b10 = 0f
                    if (x1 >= 0 && x1 < width && y0 >= 0 && y0 < height) {
                        val p = pixels[y0 * width + x0 + 1]
                        g10 = ((p shr 8) and 0xff).toFloat()
                        r10 = ((p shr 16) and 0xff).toFloat()
                        b10 = (p and 0xff).toFloat()
                    }
                    val y1 = y0 + 1
                    var r01 = 0f
                    var g01 = 0f
                    var b01 = 0f
                    if (x0 >= 0 && x0 < width && y1 >= 0 && y1 < height) {
                        val p = pixels[y1 * width + x0]
                        b01 = (p and 0xff).toFloat()
                        g01 = ((p shr 8) and 0xff).toFloat()
                        r01 = ((p shr 16) and 0xff).toFloat()
                    }
                    var r11 = 0f
                    var g11 = 0f
                    var b11 = 0f
                    if (x1 >= 0 && x1 < width && y1 >= 0 && y1 < height) {
                        val p = pixels[y1 * width + x0 + 1]
                        r11 = ((p shr 16) and 0xff).toFloat()
                        g11 = ((p shr 8) and 0xff).toFloat()
                        b11 = (p and 0xff).toFloat()
                    }
                    val ix = 1f - fx
                    val iy = 1f - fy
                    val w00 = ix * iy
                    val w10 = iy * fx
                    val w01 = ix * fy
                    val w11 = fx * fy
                    out[idx] = (r11 * w11 + (r01 * w01 + (r10 * w10 + r00 * w00))) * scale + low
                    out[idx + 1] = (g11 * w11 + (g01 * w01 + (g10 * w10 + g00 * w00))) * scale + low
                    out[idx + 2] = (b11 * w11 + (b01 * w01 + (b10 * w10 + b00 * w00))) * scale + low
                    idx += 3
                    sx += colDx
                    sy += colDy
                }
                rowX += rowDx
                rowY += rowDy
            }
        }
        // Only the size·size·3 floats written in this call are copied, and the position is reset
        // for the interpreter.
        buffer.asFloatBuffer().put(out, 0, idx)
        buffer.position(0)
    }

    /**
     * Releases both interpreters, the full-model interpreter if it was built, and the NNAPI
     * delegate after the interpreter that uses it; the nullable fields are cleared so that a
     * second call does not close them again.
     */
    fun close() {
        detInterpreter.close()
        landmarkInterpreter.close()
        cpuInterpreter?.close()
        cpuInterpreter = null
        nnapiDelegate?.close()
        nnapiDelegate = null
    }

    /**
     * Runs one frame: detects a face when no ROI is tracked, then regresses landmarks into [out]
     * and derives the ROI for the next frame.
     */
    fun detect(pixels: IntArray, out: FaceLandmarkResult, rotationDegrees: Int) {
        // previousRoi decides the path. Null runs the detector on the whole frame; otherwise the
        // tracked ROI is reused and the detection time counts as 0.
        val trackedRoi = previousRoi
        val needsDetection = trackedRoi == null
        val detectStart = System.nanoTime()
        val roi: DirectRoi
        val detectElapsed: Long
        if (trackedRoi == null) {
            val width = inputWidth.toFloat()
            val height = inputHeight.toFloat()
            // The frame ROI is centred on the image and rotated by −rotationDegrees; 90 degrees,
            // for example, gives −π/2.
            val frameRoi = DirectRoi(width / 2f, height / 2f, width, height, (-rotationDegrees * PI / 180.0).toFloat())
            // widen the frame ROI to the detector's square aspect
            val detAspect = IMG.toFloat() / IMG.toFloat()
            // detAspect is 1, so the frame ROI becomes a square on the longer side. A 640×480
            // frame gets w = h = 640, and cropToBuffer fills the part outside the image with
            // black.
            if (detAspect > height / width) {
                frameRoi.h = detAspect * width
            } else {
                frameRoi.w = height / detAspect
            }
            // low = −1 puts the detector inputs in [−1, 1]; the landmark crops below use [0, 1].
            cropToBuffer(pixels, frameRoi, IMG, -1f, detInputBuffer)
            detInputBuffer.rewind()
            detRegressorBuffer.rewind()
            detScoreBuffer.rewind()
            // Output 0 is the regressor tensor and output 1 the scores; both are rewound before
            // and after the run so that reads start at 0.
            detInterpreter.runForMultipleInputsOutputs(
                arrayOf(detInputBuffer),
                mapOf(0 to detRegressorBuffer, 1 to detScoreBuffer)
            )
            detRegressorBuffer.rewind()
            detScoreBuffer.rewind()
            decodeBoxes(detRegressorBuffer.asFloatBuffer(), detScoreBuffer.asFloatBuffer())
            val best = weightedNms()
            // No anchor passed the score threshold, so the frame reports no face and tracking
            // stays off.
            if (best < 0) {
                out.detected = false
                previousRoi = null
                logPresenceStats()
                return
            }
            // The merged box corners and the first two keypoints are mapped from normalised
            // detector-crop space back into image space through the frame ROI.
            val detectedRoi = roiFromBox(
                anchorToImageX(frameRoi, boxMinX[best], boxMinY[best]), anchorToImageY(frameRoi, boxMinX[best], boxMinY[best]),
                anchorToImageX(frameRoi, boxMaxX[best], boxMaxY[best]), anchorToImageY(frameRoi, boxMaxX[best], boxMaxY[best]),
                anchorToImageX(frameRoi, keypointX[0][best], keypointY[0][best]), anchorToImageY(frameRoi, keypointX[0][best], keypointY[0][best]),
                anchorToImageX(frameRoi, keypointX[1][best], keypointY[1][best]), anchorToImageY(frameRoi, keypointX[1][best], keypointY[1][best])
            )
            // The ROI is made square on its longer side and enlarged 1.5×; for example, 120×100
            // becomes 180×180.
            val side = max(detectedRoi.w, detectedRoi.h) * 1.5f
            detectedRoi.w = side
            detectedRoi.h = side
            roi = detectedRoi
            detectElapsed = System.nanoTime() - detectStart
        } else {
            roi = trackedRoi
            detectElapsed = 0L
        }

        val preprocessStart = System.nanoTime()
        // Landmark crop in [0, 1] at the model's input size.
        cropToBuffer(pixels, roi, landmarkInputSize, 0f, landmarkInputBuffer)
        val preprocessElapsed = System.nanoTime() - preprocessStart
        landmarkInputBuffer.rewind()
        landmarkOutputBuffer.rewind()
        landmarkPresenceBuffer.rewind()
        val inferenceStart = System.nanoTime()
        landmarkInterpreter.runForMultipleInputsOutputs(
            arrayOf(landmarkInputBuffer),
            mapOf(0 to landmarkOutputBuffer, 1 to landmarkPresenceBuffer)
        )
        val inferenceElapsed = System.nanoTime() - inferenceStart
        landmarkOutputBuffer.rewind()
        landmarkPresenceBuffer.rewind()
        preprocessNanos += preprocessElapsed
        inferenceNanos += inferenceElapsed
        detectNanos += detectElapsed
        if (detectElapsed > 0L) detectCount++
        if (++frameTotal % 30 == 0) {
            String.format("%.2f", preprocessNanos / 30L / 1e6)
            String.format("%.2f", inferenceNanos / 30L / 1e6)
            val count = detectCount
            String.format("%.2f", if (count > 0) detectNanos / count / 1e6 else 0.0)
            // Timing sums restart every 30 frames, and detectCount restarts with them.
            preprocessNanos = 0L
            inferenceNanos = 0L
            detectNanos = 0L
            detectCount = 0
        }

        // Sigmoid of the presence logit: a logit of 0 gives 0.5 and 2.2 gives about 0.9.
        var presence = 1f / (exp(-landmarkPresenceBuffer.asFloatBuffer().get(0)) + 1f)
        // Stays at the light count unless the full model's output is accepted below; it bounds the
        // bounding-box scan.
        var pointCount = landmarkCount
        projectLandmarks(landmarkOutputBuffer.asFloatBuffer(), roi, out.landmarks, landmarkInputSize, landmarkCount)

        // With the light model, the full model periodically refreshes the landmark correction.
        val refreshInterval = if (isLight) FaceTrackingConfig.fullModelRefreshInterval else 0
        // A refresh is due on every frame where the detector ran, whenever no correction is held,
        // or when the counter reaches the interval. The counter advances only when the first two
        // conditions are false.
        val refresh = refreshInterval > 0 &&
            (needsDetection || !hasLandmarkCorrection || ++framesSinceRefresh >= refreshInterval)
        if (refresh) framesSinceRefresh = 0
        // Without a positive interval, which is always the case for the full variant, no
        // correction is kept.
        if (refreshInterval <= 0) hasLandmarkCorrection = false

        // The full model runs on refresh frames and on any frame whose light presence is below
        // 0.9. Its interpreter is built on first use, on CPU with four threads, and kept in
        // cpuInterpreter; for the full variant fullModelBuffer is null, so nothing runs here.
        val fullInterpreter: Interpreter? = if (presence < 0.9f || refresh) {
            cpuInterpreter ?: fullModelBuffer?.let { modelBuffer ->
                val loadStart = System.nanoTime()
                val created = Interpreter(modelBuffer, Interpreter.Options().setNumThreads(4))
                cpuInterpreter = created
                String.format("%.1f", (System.nanoTime() - loadStart) / 1e6)
                created
            }
        } else {
            null
        }

        if (fullInterpreter != null) {
            val fullInput = fullInputBuffer!!
            val fullOutput = fullOutputBuffer!!
            val fullScore = fullScoreBuffer!!
            // The same ROI is cropped again at 256 pixels for the full model.
            cropToBuffer(pixels, roi, 256, 0f, fullInput)
            fullInput.rewind()
            fullOutput.rewind()
            fullScore.rewind()
            fullInterpreter.runForMultipleInputsOutputs(arrayOf(fullInput), mapOf(0 to fullOutput, 1 to fullScore))
            fullOutput.rewind()
            fullScore.rewind()
            val fullPresence = 1f / (exp(-fullScore.asFloatBuffer().get(0)) + 1f)
            // The full output is accepted when its presence is at least 0.3 and it either beats
            // the light presence or this is a refresh. For example, light 0.85 against full 0.8 is
            // rejected on an ordinary frame but accepted on a refresh.
            if (fullPresence >= 0.3f && (fullPresence > presence || refresh)) {
                if (refresh) {
                    // Saves the first 468 light points before they are overwritten, so the
                    // correction compares both models on the same frame.
                    System.arraycopy(out.landmarks, 0, previousLandmarks, 0, 1404)
                }
                pointCount = 478
                projectLandmarks(fullOutput.asFloatBuffer(), roi, out.landmarks, 256, 478)
                if (refresh) {
                    // The correction is full minus light for the 468 shared points; points
                    // 468..477 are not part of it.
                    for (i in 0 until 1404) {
                        landmarkDelta[i] = out.landmarks[i] - previousLandmarks[i]
                    }
                    hasLandmarkCorrection = true
                }
                presence = fullPresence
            } else if (refresh) {
                hasLandmarkCorrection = false
            }
        } else if (refreshInterval > 0 && hasLandmarkCorrection) {
            // On frames without a full-model pass, the stored correction is added to the light
            // landmarks; points 468..477 are not shifted.
            for (i in 0 until 1404) {
                out.landmarks[i] += landmarkDelta[i]
            }
        }

        // A presence of at least 0.3 keeps the face tracked and builds the next frame's ROI from
        // these landmarks.
        if (presence >= 0.3f) {
            out.detected = true
            val points = out.landmarks
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            // The bounding box covers pointCount points, which is 478 when the full output was
            // accepted.
            for (i in 0 until pointCount) {
                val base = i * 3
                val x = points[base]
                val y = points[base + 1]
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
            // landmarks 33 and 263 serve as the two reference keypoints
            val nextRoi = roiFromBox(minX, minY, maxX, maxY, points[99], points[100], points[789], points[790])
            // Made square and enlarged 1.5×, like the detected ROI.
            val side = max(nextRoi.w, nextRoi.h) * 1.5f
            nextRoi.w = side
            nextRoi.h = side
            val centerX = nextRoi.cx
            val centerY = nextRoi.cy
            // Extrapolation applies only on tracked frames that have a known previous centre. The
            // raw centres are stored afterwards, so the next step measures landmark motion rather
            // than the shifted ROI. Example: a centre x moving from 100 to 130 with side 200 gives
            // a shift of 30 (limit 100), so cx becomes 160.
            if (!needsDetection && !lastCenterX.isNaN()) {
                // shift the ROI along the centre's motion, by at most half its size
                val limit = nextRoi.w * 0.5f
                nextRoi.cx = ((centerX - lastCenterX) * 1.0f).coerceIn(-limit, limit) + nextRoi.cx
                nextRoi.cy = ((centerY - lastCenterY) * 1.0f).coerceIn(-limit, limit) + nextRoi.cy
            }
            lastCenterX = centerX
            lastCenterY = centerY
            previousRoi = nextRoi
        } else {
            // When the face is lost, all tracking state is reset so that the next call starts with
            // a fresh detection.
            out.detected = false
            previousRoi = null
            lastCenterX = Float.NaN
            lastCenterY = Float.NaN
            hasLandmarkCorrection = false
        }
        // Feeds the presence window for logPresenceStats, including frames where the face was lost
        // after the landmark pass.
        if (presence < minPresence) minPresence = presence
        scoreSum += presence
        scoreCount++
        logPresenceStats()
    }

    /**
     * Turns each anchor's 16 regressor floats into a normalised box and six keypoints: offsets are
     * in detector pixels, so they are divided by 128 and added to the anchor centre. For an anchor
     * at (0.5, 0.5) with outputs 0, 0, 64, 32, the box spans x 0.25..0.75 and y 0.375..0.625.
     */
    private fun decodeBoxes(regressors: FloatBuffer, scores: FloatBuffer) {
        for (a in 0 until DET_ANCHORS) {
            val sy = IMG.toFloat()
            val sx = IMG.toFloat()
            val cx = regressors.get(a * 16 + 0) / sx + anchors[a * 2]
            val cy = regressors.get(a * 16 + 1) / sy + anchors[a * 2 + 1]
            val w = regressors.get(a * 16 + 2) / sx
            val h = regressors.get(a * 16 + 3) / sy
            boxMinX[a] = cx - w / 2f
            boxMinY[a] = cy - h / 2f
            boxMaxX[a] = cx + w / 2f
            boxMaxY[a] = cy + h / 2f
            for (k in 0 until NUM_KEYPOINTS) {
                keypointX[k][a] = regressors.get(a * 16 + 4 + k * 2) / sx + anchors[a * 2]
                keypointY[k][a] = regressors.get(a * 16 + 5 + k * 2) / sy + anchors[a * 2 + 1]
            }
            // The logit is clamped to ±100, and the sigmoid then maps it into [0, 1].
            val logit = scores.get(a).coerceIn(-100f, 100f)
            detScores[a] = 1f / (exp(-logit) + 1f)
        }
    }

    /**
     * Intersection over union of two anchors' decoded boxes; negative extents count as zero, and
     * an empty union yields 0.
     */
    private fun iou(a: Int, b: Int): Float {
        val ix0 = maxOf(boxMinX[a], boxMinX[b]); val iy0 = maxOf(boxMinY[a], boxMinY[b])
        val ix1 = minOf(boxMaxX[a], boxMaxX[b]); val iy1 = minOf(boxMaxY[a], boxMaxY[b])
        val inter = maxOf(0f, ix1 - ix0) * maxOf(0f, iy1 - iy0)
        val union = maxOf(0f, boxMaxX[a] - boxMinX[a]) * maxOf(0f, boxMaxY[a] - boxMinY[a]) +
            maxOf(0f, boxMaxX[b] - boxMinX[b]) * maxOf(0f, boxMaxY[b] - boxMinY[b]) - inter
        return if (union > 0f) inter / union else 0f
    }

    /** Returns index of best weighted-NMS anchor or -1. */
    private fun weightedNms(): Int {
        // Candidates are the anchors scoring at or above SCORE_THRESH; suppressed is cleared for
        // all 896 anchors in the same pass.
        var n = 0
        for (a in 0 until DET_ANCHORS) {
            if (detScores[a] >= SCORE_THRESH) candidateIndices[n++] = a
            suppressed[a] = false
        }
        if (n == 0) return -1
        // sort candidate indices by score descending (insertion sort, n small)
        for (i in 1 until n) {
            val idx = candidateIndices[i]; val s = detScores[idx]; var j = i - 1
            // The strict < keeps equal scores in ascending anchor order, so ties go to the lower
            // index.
            while (j >= 0 && detScores[candidateIndices[j]] < s) { candidateIndices[j + 1] = candidateIndices[j]; j-- }
            candidateIndices[j + 1] = idx
        }
        // Only the cluster around the top candidate is merged; boxes that do not overlap it are
        // ignored.
        val best = candidateIndices[0]
        var sumMinX = 0f; var sumMinY = 0f; var sumMaxX = 0f; var sumMaxY = 0f; var sumW = 0f
        val sumKX = FloatArray(NUM_KEYPOINTS); val sumKY = FloatArray(NUM_KEYPOINTS)
        for (i in 0 until n) {
            val j = candidateIndices[i]
            if (suppressed[j]) continue
            // For a box of positive area, best overlaps itself with IoU 1, so it contributes and
            // sumW is at least its own score.
            if (iou(best, j) > IOU_THRESH) {
                val w = detScores[j]; sumW += w
                sumMinX += boxMinX[j] * w; sumMinY += boxMinY[j] * w
                sumMaxX += boxMaxX[j] * w; sumMaxY += boxMaxY[j] * w
                for (k in 0 until NUM_KEYPOINTS) { sumKX[k] += keypointX[k][j] * w; sumKY[k] += keypointY[k][j] * w }
                suppressed[j] = true
            }
        }
        // The merged box and keypoints overwrite index best, which detect then reads. Example:
        // scores 0.9 and 0.6 with minX 0.40 and 0.45 give (0.36 + 0.27) / 1.5 = 0.42.
        boxMinX[best] = sumMinX / sumW; boxMinY[best] = sumMinY / sumW
        boxMaxX[best] = sumMaxX / sumW; boxMaxY[best] = sumMaxY / sumW
        for (k in 0 until NUM_KEYPOINTS) { keypointX[k][best] = sumKX[k] / sumW; keypointY[k][best] = sumKY[k] / sumW }
        return best
    }
}
