/*
 * Finds at most one face per frame and writes its 3D landmarks, in frame pixel coordinates, into a
 * caller's FloatBuffers. The constructor builds the detector anchor grid and loads the TFLite
 * native library once per process. It then unpacks the detector and landmark models from a cached
 * copy of face_landmarker.task and creates interpreters for the requested ImageFormat. Each detect
 * call either reuses the rect tracked from the previous frame or runs the face detector with
 * weighted NMS on the best cluster, then crops that rect into the landmark model. In LIGHT mode it
 * may also run the bundled full landmark model on the same crop. The landmarks give the next
 * frame's rect, and every call shares preallocated buffers and tracking state, so calls must not
 * overlap and close must come last.
 */
package app.render

import android.content.Context
import com.zalrelin.effects.EffectsPackMissingException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.zip.ZipFile
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.nnapi.NnApiDelegate

/**
 * inputWidth and inputHeight must match the row-major pixel array passed to detect.
 * requestedDelegate selects the CPU, NNAPI or GPU setup in init. model selects LIGHT (192 px
 * input, 468 points) or the other variant (256 px input, 478 points).
 */
internal class FaceLandmarkDetector(
    context: Context, private val inputWidth: Int, private val inputHeight: Int,
    requestedDelegate: ImageFormat,
    model: LightingMode,
) {
    // Face detection constants and state
    private val faceDetInputSize  = 128
    private val faceNumAnchors    = 896    // 16×16×2 + 8×8×6
    private val numKeypoints      = 6
    /**
     * Sigmoid scores below this never become NMS candidates; detect uses a literal of the same
     * value as its landmark presence cut.
     */
    private val faceScoreThresh   = 0.3f
    /**
     * Candidates whose IoU with the best box exceeds this are merged into its weighted average
     * rather than dropped.
     */
    private val faceNmsIou        = 0.3f
    /**
     * Normalized (x, y) anchor centres, two floats per anchor, in the same order as the detector's
     * output rows.
     */
    private val faceAnchors: FloatArray
    private val faceDetInputBuf   = ByteBuffer.allocateDirect(faceDetInputSize * faceDetInputSize * 3 * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * 16 floats per anchor: box centre offset x and y, width and height, then six keypoint x, y
     * pairs, all in detector-input pixels.
     */
    private val faceBoxesBuf      = ByteBuffer.allocateDirect(faceNumAnchors * 16 * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * One raw score logit per anchor.
     */
    private val faceScoresBuf     = ByteBuffer.allocateDirect(faceNumAnchors * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * Rect to crop the next frame from; null makes detect run the detector.
     */
    private var lastFaceRect:     DirectRoi? = null

    // Selected landmark model variant.
    private val modelMode = model

    // Landmark count and matching tensor sizes depend on the selected model variant.
    private val lmInputSize   = if (modelMode == LightingMode.LIGHT) 192 else 256
    private val lmNumPoints   = if (modelMode == LightingMode.LIGHT) 468 else 478
    /**
     * Landmark input crop as RGB floats, filled with pad 0 so values fall in [0, 1].
     */
    private val lmInputBuf    = ByteBuffer.allocateDirect(lmInputSize * lmInputSize * 3 * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * Three floats (x, y, z) per landmark.
     */
    private val lmOutputBuf   = ByteBuffer.allocateDirect(lmNumPoints * 3 * 4)
        .order(ByteOrder.nativeOrder())
    private val presenceBuf   = ByteBuffer.allocateDirect(4)
        .order(ByteOrder.nativeOrder())

    // Full-model ROI buffers allocated only when the light variant may need refinement.
    private val roiSize = 256
    /**
     * Code reads these with !! only after fullInterpreter exists, and that interpreter can only be
     * built in LIGHT mode.
     */
    private val roiInputBuf: ByteBuffer? =
        if (modelMode == LightingMode.LIGHT)
            ByteBuffer.allocateDirect(roiSize * roiSize * 3 * 4).order(ByteOrder.nativeOrder())
        else null
    private val roiOutputBuf: ByteBuffer? =
        if (modelMode == LightingMode.LIGHT)
            /**
             * 478 points × 3 floats, matching the full model's output.
             */
            ByteBuffer.allocateDirect(478 * 3 * 4).order(ByteOrder.nativeOrder())
        else null
    private val roiPresenceBuf: ByteBuffer? =
        if (modelMode == LightingMode.LIGHT)
            ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())
        else null

    // NMS work buffers
    private val nmsBx0 = FloatArray(faceNumAnchors)
    private val nmsBy0 = FloatArray(faceNumAnchors)
    private val nmsBx1 = FloatArray(faceNumAnchors)
    private val nmsBy1 = FloatArray(faceNumAnchors)
    private val nmsSc  = FloatArray(faceNumAnchors)
    private val nmsKpX = Array(numKeypoints) { FloatArray(faceNumAnchors) } // 6 keypoints
    private val nmsKpY = Array(numKeypoints) { FloatArray(faceNumAnchors) }
    /**
     * Candidate anchor indices sorted by descending score; only the first numCand entries are
     * valid in a given frame.
     */
    private val nmsOrder = IntArray(faceNumAnchors)
    /**
     * Marks anchors already merged into the best cluster.
     */
    private val nmsFlag  = BooleanArray(faceNumAnchors)

    // Previous ROI centre; Float.NaN means there is none.
    private var prevCenterX = Float.NaN
    private var prevCenterY = Float.NaN

    // LIGHT-mode drift correction from the full landmark model.
    private var refineCounter = 0
    /**
     * Full-model output minus light output for each coordinate of the first 468 points; it is
     * added to the light output between refreshes.
     */
    private val pointDelta = FloatArray(468 * 3)
    /**
     * On a refresh frame this holds the light output while the full output overwrites out.values.
     */
    private val lastFullMesh = FloatArray(468 * 3)
    /**
     * True only while pointDelta belongs to the face currently being tracked.
     */
    private var hasRefinement = false
    // Created on first use.
    private var fullInterpreter: Interpreter? = null
    // Bundled full landmark model, kept only in LIGHT mode.
    private val fullLandmarkModel: ByteBuffer?

    private val detInterpreter:  Interpreter
    private val lmInterpreter:     Interpreter
    /**
     * Kept so close can release it after the landmark interpreter that was built with it.
     */
    private var nnApiDelegate: NnApiDelegate? = null

    private var minConf   = 1f
    private var confSum   = 0f
    private var confCount = 0
    private var logCount  = 0
    /**
     * Runs once per detect call, including the early no-face return. Every 30th call it logs the
     * mean and minimum presence since the last log, then resets. With confCount 0 the mean is
     * logged as -1.
     */
    private fun checkConf() {
        if (++logCount < 30) return
        Diag.log(1, "%.2f", if (confCount > 0) confSum / confCount else -1f)
        Diag.log(1, "%.2f", minConf)
        minConf = 1f; confSum = 0f; confCount = 0; logCount = 0
    }

    // Timing accumulators for the periodic log
    private var tPreprocMs   = 0L
    private var tInferMs     = 0L
    private var tDetMs       = 0L   // accumulates detection time on frames where the detector ran
    private var tFrames      = 0
    private var tDetRunCount = 0    // detector runs since last log — reset by log block
    private val TIMING_LOG_INTERVAL = 30

    init {
        // Build anchors; consecutive layers with the same stride share one grid.
        val strides = intArrayOf(8, 16, 16, 16)
        val anchorList = ArrayList<Float>(faceNumAnchors * 2)
        var layer = 0
        // Example: stride 8 covers only layer 0, giving 2 anchors per cell on a ceil(128/8)=16
        // grid, or 512. The three stride-16 layers merge into 6 anchors per cell on an 8×8 grid,
        // adding 384 for 896 in total.
        while (layer < strides.size) {
            var last = layer
            var anchorsPerCell = 0
            while (last < strides.size && strides[last] == strides[layer]) {
                anchorsPerCell += 2
                last++
            }
            val gridSize = ceil(faceDetInputSize.toFloat() / strides[layer]).toInt()
            for (y in 0 until gridSize) for (x in 0 until gridSize) {
                repeat(anchorsPerCell) {
                    // Centres sit at cell middles; for example x=0 on the 16 grid gives 0.5/16 =
                    // 0.03125. Every anchor in a cell shares that centre.
                    anchorList.add((x + 0.5f) / gridSize)
                    anchorList.add((y + 0.5f) / gridSize)
                }
            }
            layer = last
        }
        // Construction fails if the stride list and faceNumAnchors disagree.
        check(anchorList.size == faceNumAnchors * 2) { "anchor count ${anchorList.size / 2} != $faceNumAnchors" }
        faceAnchors = anchorList.toFloatArray()

        // Load TFLite native lib
        synchronized(ModelLoader) {
            if (!ModelLoader.bundleReady) {
                try {
                    System.loadLibrary("tensorflowlite_jni")
                } catch (e: UnsatisfiedLinkError) {
                    // When the system loader fails, ModelLoader.findModelFile must supply a path;
                    // without one, construction throws EffectsPackMissingException.
                    val libFile = ModelLoader.findModelFile("lib", "tensorflowlite_jni")
                        ?: throw EffectsPackMissingException("libtensorflowlite_jni.so")
                    System.load(libFile.absolutePath)
                }
                ModelLoader.bundleReady = true
            }
        }

        // Copy face_landmarker.task to the cache, dropping any bytes before the ZIP data
        // and shifting the archive's offsets to match.
        val knownSize = 3758_594L
        val extractedModel = File(context.cacheDir, "face_landmarker_extracted.task")
        // The cached file is reused only when its length equals knownSize; a missing file or any
        // other length rewrites it from the asset.
        if (!extractedModel.exists() || extractedModel.length() != knownSize) {
            val bytes = ModelLoader.readAssetBytes(context, "face_landmarker.task")
            val zipHdr = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
            var zipOffset = -1
            // Forward scan for the first local-header signature; its index is the number of
            // leading bytes to drop.
            for (i in 0..bytes.size - 4) {
                var ok = true
                for (j in 0..3) if (bytes[i + j] != zipHdr[j]) { ok = false; break }
                if (ok) { zipOffset = i; break }
            }
            if (zipOffset < 0) error("no ZIP local-header signature found in face_landmarker.task (corrupt asset?)")
            // ZIP offsets count from the start of the file, so after zipOffset bytes are dropped
            // every stored offset must shrink by the same amount.
            if (zipOffset != 0) {
                val zip = bytes.copyOfRange(zipOffset, bytes.size)
                val eocdSig = byteArrayOf(0x50, 0x4B, 0x05, 0x06)
                var eocdIdx = -1
                // Backward scan from size-22, the smallest end-of-central-directory record, so the
                // last occurrence of the signature is found first.
                for (i in zip.size - 22 downTo 0) {
                    var ok = true
                    for (j in 0..3) if (zip[i + j] != eocdSig[j]) { ok = false; break }
                    if (ok) { eocdIdx = i; break }
                }
                if (eocdIdx < 0) error("no EOCD record found in face_landmarker.task (corrupt asset?)")
                // Little-endian fields of the end record: the entry count at +10 and the central
                // directory offset at +16.
                val numEntries = (zip[eocdIdx + 10].toInt() and 0xff) or
                    ((zip[eocdIdx + 11].toInt() and 0xff) shl 8)
                val cdOffFld = eocdIdx + 16
                val delta = zipOffset
                val cdOff = (zip[cdOffFld].toInt() and 0xff) or
                    ((zip[eocdIdx + 17].toInt() and 0xff) shl 8) or
                    ((zip[eocdIdx + 18].toInt() and 0xff) shl 16) or
                    ((zip[eocdIdx + 19].toInt() and 0xff) shl 24)
                // Example: with 64 leading bytes, a stored offset of 3000 becomes 2936 in the
                // trimmed array.
                var cdPos = cdOff - delta
                ByteWriter.writeIntLE(cdOffFld, cdPos, zip)
                // Walks the central directory entries in order. Each entry is 46 fixed bytes plus
                // the name, extra and comment lengths read at +28, +30 and +32.
                for (i in 0 until numEntries) {
                    // A signature at each computed position confirms the shifted offsets land on
                    // real entries.
                    check(zip[cdPos].toInt() == 0x50 && zip[cdPos+1].toInt() == 0x4B &&
                          zip[cdPos+2].toInt() == 0x01 && zip[cdPos+3].toInt() == 0x02) {
                        "central directory entry $i: bad signature at $cdPos (offset patch math wrong)"
                    }
                    val fnLen    = (zip[cdPos + 28].toInt() and 0xff) or ((zip[cdPos + 29].toInt() and 0xff) shl 8)
                    val exLen    = (zip[cdPos + 30].toInt() and 0xff) or ((zip[cdPos + 31].toInt() and 0xff) shl 8)
                    val cmLen    = (zip[cdPos + 32].toInt() and 0xff) or ((zip[cdPos + 33].toInt() and 0xff) shl 8)
                    // +42 holds the entry's local header offset, which gets the same shift.
                    val patchOff = cdPos + 42
                    val localOff = (zip[patchOff].toInt() and 0xff) or
                        ((zip[cdPos + 43].toInt() and 0xff) shl 8) or
                        ((zip[cdPos + 44].toInt() and 0xff) shl 16) or
                        ((zip[cdPos + 45].toInt() and 0xff) shl 24)
                    ByteWriter.writeIntLE(patchOff, localOff - delta, zip)
                    cdPos += 46 + fnLen + exLen + cmLen
                }
                extractedModel.writeBytes(zip)
            } else {
                extractedModel.writeBytes(bytes)
            }
        }
        // Both entries are read fully into memory; a missing entry throws IllegalArgumentException
        // just below.
        val (detModelBytes, lmModelBytes) = ZipFile(extractedModel).use { zip ->
            val det = zip.getEntry("face_detector.tflite")?.let { zip.getInputStream(it).use { s -> s.readBytes() } }
            val lm  = zip.getEntry("face_landmarks_detector.tflite")?.let { zip.getInputStream(it).use { s -> s.readBytes() } }
            det to lm
        }
        val detModelBytes2 = detModelBytes
            ?: throw IllegalArgumentException("face_detector.tflite not found in face_landmarker.task")
        val lmModelBytes2 = lmModelBytes
            ?: throw IllegalArgumentException("face_landmarks_detector.tflite not found in face_landmarker.task")
        // The interpreter receives each model as a direct, native-order buffer rewound to position
        // 0.
        val detModel = ByteBuffer.allocateDirect(detModelBytes2.size).order(ByteOrder.nativeOrder())
            .apply { put(detModelBytes2); rewind() }
        val bundledLmModel = ByteBuffer.allocateDirect(lmModelBytes2.size).order(ByteOrder.nativeOrder())
            .apply { put(lmModelBytes2); rewind() }

        // LIGHT mode uses the face_landmark.tflite asset, FULL the landmark model from the bundle.
        val lmModel: ByteBuffer = if (modelMode == LightingMode.LIGHT) {
            val bytes = ModelLoader.readAssetBytes(context, "face_landmark.tflite")
            ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
                .apply { put(bytes); rewind() }
        } else bundledLmModel
        // Kept only in LIGHT mode so fullInterpreter can be built from it on demand; null in the
        // other mode disables the full-model path in detect.
        fullLandmarkModel = if (modelMode == LightingMode.LIGHT) bundledLmModel else null

        val delegateMode = requestedDelegate

        if (delegateMode == ImageFormat.GPU) {
            // GPU requests run both interpreters on the CPU with four threads.
            val detectorOpts = Interpreter.Options().apply { setNumThreads(4) }
            val lmOpts = Interpreter.Options().apply { setNumThreads(4) }
            detInterpreter  = Interpreter(detModel, detectorOpts)
            lmInterpreter   = Interpreter(lmModel,  lmOpts)
        } else if (delegateMode == ImageFormat.NNAPI) {
            // NNAPI delegate for the landmark interpreter; the detector stays on the CPU.
            // Any failure while setting up NNAPI falls back to a CPU landmark interpreter.
            var nnDelegate: NnApiDelegate? = null
            var nnLm: Interpreter? = null
            try {
                val opts = NnApiDelegate.Options()
                    .setAllowFp16(true)
                    .setUseNnapiCpu(false)                    // never fall to NNAPI's CPU backend
                    .setExecutionPreference(NnApiDelegate.Options.EXECUTION_PREFERENCE_SUSTAINED_SPEED)
                val delegate = NnApiDelegate(opts)
                nnDelegate = delegate
                val lmOpts = Interpreter.Options()
                lmOpts.addDelegate(delegate)
                nnLm = Interpreter(lmModel, lmOpts)
                // Read the delegate's NNAPI errno; a failure here also falls back to the CPU.
                val errno = delegate.nnapiErrno
                if (errno != 0) throw IllegalStateException("NNAPI errno $errno")
            } catch (e: Throwable) {
                // Closes whatever was built before the failure; runCatching keeps cleanup errors
                // from escaping.
                runCatching { nnLm?.close() }
                runCatching { nnDelegate?.close() }
                nnDelegate = null
                nnLm = null
            }
            val detectorOpts = Interpreter.Options().apply {
                setNumThreads(4)
            }
            // The detector interpreter is built after the NNAPI attempt, whatever its outcome.
            detInterpreter = Interpreter(detModel, detectorOpts)
            if (nnLm != null) {
                lmInterpreter = nnLm
                // Stored only on success, so close releases exactly the delegate lmInterpreter
                // uses.
                nnApiDelegate = nnDelegate
            } else {
                lmInterpreter = Interpreter(lmModel, Interpreter.Options().apply { setNumThreads(4) })
            }
        } else {
            // CPU (default / fallback).
            val detectorOpts = Interpreter.Options().apply { setNumThreads(4) }
            detInterpreter = Interpreter(detModel, detectorOpts)
            val lmOpts = Interpreter.Options().apply { setNumThreads(4) }
            lmInterpreter = Interpreter(lmModel, lmOpts)
        }
    }

    /**
     * Processes one frame of inputWidth × inputHeight packed pixels, reading channels from bits
     * 16–23, 8–15 and 0–7. On success it writes landmarks into out.values, which needs room for
     * 478 × 3 floats, and sets out.dirty; on a miss it clears out.dirty. rotationDeg rotates the
     * detector crop by its negated angle in radians, so 90 gives −π/2.
     */
    fun detect(pixels: IntArray, out: FloatBuffers, rotationDeg: Int) {
        // True when no rect was carried over from the previous frame, that is, when the detector
        // runs on this call.
        val hadPrev = lastFaceRect == null
        val tDet = System.nanoTime()
        var detNanos = 0L
        // Reuses the tracked rect when there is one; otherwise the block below runs the detector
        // and its result becomes this frame's crop.
        val faceRect = lastFaceRect ?: run {
            val fw = inputWidth.toFloat(); val fh = inputHeight.toFloat()
            val fullRect = DirectRoi(
                fw / 2f, fh / 2f, fw, fh,
                (-rotationDeg * PI / 180.0).toFloat(),
            )
            // Pad the short axis to make the detector crop square.
            val targetAr = faceDetInputSize.toFloat() / faceDetInputSize
            val imgAr = fh / fw
            if (targetAr > imgAr) {
                fullRect.h = fw * targetAr
            } else {
                fullRect.w = fh / targetAr
            }
            // pad −1 maps channels into [−1, 1] and fills samples outside the frame with −1.
            warpImageToBuffer(pixels, fullRect, faceDetInputSize, -1f, faceDetInputBuf)
            faceDetInputBuf.rewind(); faceBoxesBuf.rewind(); faceScoresBuf.rewind()
            detInterpreter.runForMultipleInputsOutputs(
                arrayOf(faceDetInputBuf),
                mapOf(0 to faceBoxesBuf, 1 to faceScoresBuf)
            )
            faceBoxesBuf.rewind(); faceScoresBuf.rewind()
            val boxesFb  = faceBoxesBuf.asFloatBuffer()
            val scoresFb = faceScoresBuf.asFloatBuffer()
            val sz = faceDetInputSize.toFloat()

            for (i in 0 until faceNumAnchors) {
                val base16 = i * 16
                val anchorX = faceAnchors[i * 2]; val anchorY = faceAnchors[i * 2 + 1]
                // Raw box values are detector-input pixels relative to the anchor. Dividing by 128
                // and adding the anchor centre gives normalized coordinates; for example, raw 12.8
                // on anchor 0.5 gives 0.6.
                val pcx = boxesFb.get(base16)     / sz + anchorX
                val pcy = boxesFb.get(base16 + 1) / sz + anchorY
                val pw  = boxesFb.get(base16 + 2) / sz
                val ph  = boxesFb.get(base16 + 3) / sz
                nmsBx0[i] = pcx - pw / 2f; nmsBy0[i] = pcy - ph / 2f
                nmsBx1[i] = pcx + pw / 2f; nmsBy1[i] = pcy + ph / 2f
                for (k in 0 until numKeypoints) {
                    val kx = boxesFb.get(base16 + 4 + k * 2)     / sz + anchorX
                    val ky = boxesFb.get(base16 + 4 + k * 2 + 1) / sz + anchorY
                    nmsKpX[k][i] = kx; nmsKpY[k][i] = ky
                }
                // The sigmoid of the clamped logit gives a score in (0, 1); a logit of 0 gives
                // 0.5.
                val rawS = scoresFb.get(i).coerceIn(-100f, 100f)
                nmsSc[i] = 1f / (1f + exp(-rawS))
            }

            // Candidate filter + insertion sort (sort only candidates, not all 896 anchors)
            var numCand = 0
            for (i in 0 until faceNumAnchors) {
                if (nmsSc[i] >= faceScoreThresh) nmsOrder[numCand++] = i
                nmsFlag[i] = false
            }

            var bestIdx = -1
            if (numCand > 0) {
            // Insertion sort in descending score over the candidates only; the strict comparison
            // keeps equal scores in anchor order.
            for (i in 1 until numCand) {
                val cand = nmsOrder[i]; val cs = nmsSc[cand]; var j = i - 1
                while (j >= 0 && nmsSc[nmsOrder[j]] < cs) { nmsOrder[j + 1] = nmsOrder[j]; j-- }
                nmsOrder[j + 1] = cand
            }

            // Confidence-weighted NMS + keypoint refinement
            bestIdx = nmsOrder[0]
            val bestScore = nmsSc[bestIdx]

            // Weighted keypoint accumulators
            val wKx = FloatArray(numKeypoints); val wKy = FloatArray(numKeypoints)
            var wTotal = 0f
            var sx0 = 0f; var sy0 = 0f; var sx1 = 0f; var sy1 = 0f

            val bax0 = nmsBx0[bestIdx]; val bay0 = nmsBy0[bestIdx]
            val bax1 = nmsBx1[bestIdx]; val bay1 = nmsBy1[bestIdx]

            // The best anchor has IoU 1 with its own box when that box has positive area, so it
            // contributes to its own average.
            for (i in 0 until numCand) {
                val idx = nmsOrder[i]
                if (nmsFlag[idx]) continue
                val ix0 = maxOf(bax0, nmsBx0[idx]); val iy0 = maxOf(bay0, nmsBy0[idx])
                val ix1 = minOf(bax1, nmsBx1[idx]); val iy1 = minOf(bay1, nmsBy1[idx])
                val inter = maxOf(0f, ix1 - ix0) * maxOf(0f, iy1 - iy0)
                // Union is the sum of both areas minus their intersection; inverted boxes clamp to
                // zero area.
                val uni = maxOf(0f, nmsBy1[idx] - nmsBy0[idx]) * maxOf(0f, nmsBx1[idx] - nmsBx0[idx]) +
                    maxOf(0f, bay1 - bay0) * maxOf(0f, bax1 - bax0) - inter
                if ((if (uni > 0f) inter / uni else 0f) > faceNmsIou) {
                    // Accumulate weighted corners
                    val w = nmsSc[idx]; wTotal += w
                    sx0 += w*nmsBx0[idx]; sy0 += w*nmsBy0[idx]
                    sx1 += w*nmsBx1[idx]; sy1 += w*nmsBy1[idx]

                    // Accumulate weighted keypoints
                    for (k in 0 until numKeypoints) {
                        wKx[k] += w*nmsKpX[k][idx]
                        wKy[k] += w*nmsKpY[k][idx]
                    }
                    nmsFlag[idx] = true
                }
            }

            // Finalize weighted average
            nmsBx0[bestIdx] = sx0 / wTotal; nmsBy0[bestIdx] = sy0 / wTotal
            nmsBx1[bestIdx] = sx1 / wTotal; nmsBy1[bestIdx] = sy1 / wTotal
            for (k in 0 until numKeypoints) {
                nmsKpX[k][bestIdx] = wKx[k] / wTotal
                nmsKpY[k][bestIdx] = wKy[k] / wTotal
            }
            }  // end if (numCand > 0)

            // No candidate passed the threshold, so the output and tracked rect are cleared, the
            // call is counted for checkConf, and landmark inference is skipped.
            if (bestIdx < 0) {
                out.dirty = false; lastFaceRect = null; checkConf(); return
            }

            // mapX and mapY undo the detector crop. A normalized point is offset from the crop
            // centre by (p − 0.5) times the crop size, then rotated by the crop angle into frame
            // pixels; (0.5, 0.5) maps to the crop centre.
            fun mapX(px: Float, py: Float): Float {
                val cx = fullRect.cx
                val dxn = (px - 0.5f) * fullRect.w
                val dyn = (py - 0.5f) * fullRect.h
                val r = fullRect.rot
                return cx + dxn * cos(r) - dyn * sin(r)
            }
            fun mapY(px: Float, py: Float): Float {
                val cy = fullRect.cy
                val dxn = (px - 0.5f) * fullRect.w
                val dyn = (py - 0.5f) * fullRect.h
                val r = fullRect.rot
                return cy + dxn * sin(r) + dyn * cos(r)
            }
            // Passes the merged box corners and the first two merged keypoints, all in frame
            // pixels, to Diag.rotatedRect.
            val detRect = Diag.rotatedRect(
                mapX(nmsBx0[bestIdx], nmsBy0[bestIdx]), mapY(nmsBx0[bestIdx], nmsBy0[bestIdx]),
                mapX(nmsBx1[bestIdx], nmsBy1[bestIdx]), mapY(nmsBx1[bestIdx], nmsBy1[bestIdx]),
                mapX(nmsKpX[0][bestIdx], nmsKpY[0][bestIdx]), mapY(nmsKpX[0][bestIdx], nmsKpY[0][bestIdx]),
                mapX(nmsKpX[1][bestIdx], nmsKpY[1][bestIdx]), mapY(nmsKpX[1][bestIdx], nmsKpY[1][bestIdx]),
            )

            // Square the crop and enlarge it by 1.5 per side.
            val side = maxOf(detRect.w, detRect.h) * 1.5f
            detRect.w = side
            detRect.h = side

            // Detector time covers the crop, inference and NMS; it stays 0 on tracked frames.
            detNanos = System.nanoTime() - tDet
            detRect
        }

        // Warp & resize face to LM input size
        val tPre = System.nanoTime()
        warpImageToBuffer(pixels, faceRect, lmInputSize, 0f, lmInputBuf)
        // Nanoseconds, as is inferMs below.
        val preprocMs = System.nanoTime() - tPre

        lmInputBuf.rewind(); lmOutputBuf.rewind(); presenceBuf.rewind()
        val tInfer = System.nanoTime()
        lmInterpreter.runForMultipleInputsOutputs(
            arrayOf(lmInputBuf),
            mapOf(0 to lmOutputBuf, 1 to presenceBuf)
        )
        val inferMs = System.nanoTime() - tInfer
        lmOutputBuf.rewind(); presenceBuf.rewind()
        // Accumulate for the periodic log
        tPreprocMs += preprocMs; tInferMs += inferMs; tDetMs += detNanos
        // Detector time is averaged over detector runs only, while preprocessing and inference are
        // averaged over all 30 frames of the interval.
        if (detNanos > 0L) tDetRunCount++
        if (++tFrames % TIMING_LOG_INTERVAL == 0) {
            // Summed nanoseconds divided by 30 and then by 1e6 give the average milliseconds per
            // frame.
            Diag.log(1, "%.2f", tPreprocMs / TIMING_LOG_INTERVAL / 1e6)
            Diag.log(1, "%.2f", tInferMs / TIMING_LOG_INTERVAL / 1e6)
            Diag.log(1, "%.2f", if (tDetRunCount > 0) tDetMs / tDetRunCount / 1e6 else 0.0)
            tPreprocMs = 0; tInferMs = 0; tDetMs = 0; tDetRunCount = 0
        }

        // Presence is the sigmoid of the model's single logit; a value of 0.3 or more commits the
        // result below.
        var presence = 1f / (1f + exp(-presenceBuf.asFloatBuffer().get(0)))
        // Number of points used later for the bounding rect: the selected model's count, or 478
        // after a full-model decode.
        var outCount = lmNumPoints

        // Map landmark model output back to frame coordinates.
        fun decode(fb: FloatBuffer, inputSize: Int, dst: FloatArray, count: Int) {
            val r = faceRect.rot
            val cosR = cos(r); val sinR = sin(r)
            for (i in 0 until count) {
                val bi = i * 3
                val rawX = fb.get(bi) + 0.5f
                val rawY = fb.get(bi + 1) + 0.5f
                val sz   = inputSize.toFloat()
                val nx   = rawX / sz
                val ny   = rawY / sz
                val dx   = (nx - 0.5f) * faceRect.w
                val dy   = (ny - 0.5f) * faceRect.h
                dst[bi]     = faceRect.cx + dx * cosR - dy * sinR
                dst[bi + 1] = faceRect.cy + dx * sinR + dy * cosR
                dst[bi + 2] = fb.get(bi + 2) / sz * faceRect.w
            }
            // Without iris output, fill each iris with the mean of its surrounding eye points.
            if (count < 478) {
                // Writes the mean x, y and z of the given ring points into the five consecutive
                // points starting at irisStart.
                fun fixIris(irisStart: Int, leftRightIdxs: IntArray) {
                    var sx = 0f; var sy = 0f; var sz = 0f
                    for (idx in leftRightIdxs) { sx += dst[idx*3]; sy += dst[idx*3+1]; sz += dst[idx*3+2] }
                    val cx = sx / leftRightIdxs.size; val cy = sy / leftRightIdxs.size; val cz = sz / leftRightIdxs.size
                    for (k in 0 until 5) { dst[(irisStart+k)*3] = cx; dst[(irisStart+k)*3+1] = cy; dst[(irisStart+k)*3+2] = cz }
                }
                fixIris(468, Diag.leftEyeRing) // Left Iris
                fixIris(473, Diag.rightEyeRing) // Right Iris
            }
        }

        decode(lmOutputBuf.asFloatBuffer(), lmInputSize, out.values, lmNumPoints)

        // LIGHT-mode refinement schedule. Re-run the full model every N frames to refresh the drift correction.
        val refreshEvery = modelMode == LightingMode.LIGHT && MediaPipeConfig.refreshIntervalFrames > 0
        // A refresh happens when the detector just ran, when no delta exists, or when the counter
        // reaches the interval. Short-circuiting means the counter only advances on tracked frames
        // that already have a delta; with interval 10, the tenth such frame after the last refresh
        // triggers one.
        val useFullModel = refreshEvery && (
            hadPrev || !hasRefinement || ++refineCounter >= MediaPipeConfig.refreshIntervalFrames
        )
        if (useFullModel) refineCounter = 0
        if (!refreshEvery) hasRefinement = false

        // A light presence below 0.9 also runs the full model on the same crop, even on frames
        // that are not refresh frames.
        val roiNeeded = presence < 0.9f || useFullModel
        val roiItp = if (roiNeeded) {
            // Built on first need, and only when fullLandmarkModel is set (LIGHT mode); in the
            // other mode roiItp stays null.
            if (fullInterpreter == null && fullLandmarkModel != null) {
                val t0 = System.nanoTime()
                val opts2 = Interpreter.Options().apply { setNumThreads(4) }
                fullInterpreter = Interpreter(fullLandmarkModel, opts2)
                Diag.log(1, "%.1f", (System.nanoTime() - t0) / 1e6)
            }
            fullInterpreter
        } else null

        if (roiItp != null) {
            // These buffers are non-null whenever roiItp is, since fullInterpreter exists only in
            // LIGHT mode.
            val buf = roiInputBuf!!; val roiOut = roiOutputBuf!!; val pres = roiPresenceBuf!!
            warpImageToBuffer(pixels, faceRect, roiSize, 0f, buf)
            buf.rewind(); roiOut.rewind(); pres.rewind()
            roiItp.runForMultipleInputsOutputs(arrayOf(buf), mapOf(0 to roiOut, 1 to pres))
            roiOut.rewind(); pres.rewind()
            val roiPres = 1f / (1f + exp(-pres.asFloatBuffer().get(0)))
            // The full output replaces the light one when its presence reaches 0.3 and either
            // beats the light presence or this is a refresh frame.
            if (roiPres >= 0.3f && (roiPres > presence || useFullModel)) {
                // On refresh frames keep the light output to derive the correction delta.
                if (useFullModel) System.arraycopy(out.values, 0, lastFullMesh, 0, 468 * 3)
                outCount = 478
                decode(roiOut.asFloatBuffer(), roiSize, out.values, outCount)
                if (useFullModel) {
                    // Example: full x 101.5 and light x 100.0 store a delta of 1.5, which is later
                    // added to light x on tracked frames.
                    for (i in 0 until 468 * 3) pointDelta[i] = out.values[i] - lastFullMesh[i]
                    hasRefinement = true
                }
                presence = roiPres
            } else if (useFullModel) {
                hasRefinement = false
            }
        } else if (refreshEvery && hasRefinement) {
            // Apply the last correction delta.
            for (i in 0 until 468 * 3) out.values[i] += pointDelta[i]
        }

        // Commit result + track new face rect
        if (presence >= 0.3f) {
            out.dirty = true
            val vals = out.values
            var fMinX = Float.MAX_VALUE; var fMinY = Float.MAX_VALUE
            var fMaxX = -Float.MAX_VALUE; var fMaxY = -Float.MAX_VALUE
            // Axis-aligned bounds over the first outCount committed points.
            for (i in 0 until outCount) {
                val x = vals[i * 3]; val y = vals[i * 3 + 1]
                if (x < fMinX) fMinX = x; if (x > fMaxX) fMaxX = x
                if (y < fMinY) fMinY = y; if (y > fMaxY) fMaxY = y
            }
            // The bounds plus landmarks 33 and 263 go to Diag.rotatedRect to build the next
            // frame's crop.
            val outRect = Diag.rotatedRect(
                fMinX, fMinY, fMaxX, fMaxY,
                vals[33 * 3],  vals[33 * 3 + 1],
                vals[263 * 3], vals[263 * 3 + 1]
            )
            // Square the landmark-derived rect and enlarge it for the next frame.
            val side = maxOf(outRect.w, outRect.h) * 1.5f
            outRect.w = side
            outRect.h = side
            // Shift the ROI centre by the frame-to-frame motion, clamped to half the rect size.
            val inCx = outRect.cx
            val inCy = outRect.cy
            // Skip this right after a fresh detection.
            if (!hadPrev && !prevCenterX.isNaN()) {
                // The centre is pushed further by the last landmark motion. Example: side 200
                // gives maxStep 100, so a move of +30 adds 30 more, while a move of +150 adds only
                // 100.
                val maxStep = outRect.w * 0.5f
                outRect.cx = ((inCx - prevCenterX) * 1.0f).coerceIn(-maxStep, maxStep) + outRect.cx
                outRect.cy = ((inCy - prevCenterY) * 1.0f).coerceIn(-maxStep, maxStep) + outRect.cy
            }
            // The unshifted centre is stored, so the next step measures landmark motion rather
            // than the shifted rect.
            prevCenterX = inCx
            prevCenterY = inCy
            lastFaceRect = outRect
        } else {
            // Miss path: reset temporal state so the next detection starts from a clean baseline.
            out.dirty = false
            lastFaceRect = null
            prevCenterX  = Float.NaN
            prevCenterY  = Float.NaN
            // Drift delta is specific to the previous tracked face.
            hasRefinement = false
        }

        // Presence here comes from the full model when its output replaced the light one, and from
        // the light model otherwise.
        if (presence < minConf) minConf = presence
        confSum += presence; confCount++; checkConf()
    }

    // Releases the interpreters and the NNAPI delegate.
    fun close() {
        detInterpreter.close()
        lmInterpreter.close()
        fullInterpreter?.close()
        fullInterpreter = null
        // Closed after lmInterpreter, which was built with this delegate.
        nnApiDelegate?.close()
        nnApiDelegate = null
    }

    // Samples a rotated rect of the frame into a square float patch with bilinear filtering.
    private val warpedPatch = FloatArray(256 * 256 * 3)
    /**
     * Inverse mapping: each destination pixel centre is carried into the frame by the rect's scale
     * and rotation, then its four neighbours are blended. Channels are written as (c/255)(1 − pad)
     * + pad, so pad 0 gives [0, 1] and pad −1 gives [−1, 1].
     */
    private fun warpImageToBuffer(pixels: IntArray, rect: DirectRoi, destSize: Int, pad: Float, buf: ByteBuffer) {
        buf.clear()
        val r = rect.rot
        val cosR = cos(r); val sinR = sin(r)
        val inv255 = (1f - pad) / 255f
        val scaleX = rect.w / destSize.toFloat()
        val scaleY = rect.h / destSize.toFloat()
        val mxX = scaleX * cosR; val mxY = scaleX * sinR
        val myX = -scaleY * sinR; val myY = scaleY * cosR
        // Offset of the first pixel centre from the rect centre, in rect units. destSize 128 gives
        // 0.5/128 − 0.5 ≈ −0.496, so with w 640 and no rotation, baseX ≈ cx − 317.5.
        val xOffset = (0.5f / destSize.toFloat()) - 0.5f
        val yOffset = (0.5f / destSize.toFloat()) - 0.5f
        val baseX = rect.cx + xOffset * rect.w * cosR - yOffset * rect.h * sinR
        val baseY = rect.cy + xOffset * rect.w * sinR + yOffset * rect.h * cosR

        // Bounds check so we can skip inner-loop per-pixel clamping
        var safeBounds = true
        val maxSrcX = inputWidth - 2
        val maxSrcY = inputHeight - 2
        val destMaxFloat = (destSize - 1).toFloat()
        // The mapping is affine, so if all four corner samples lie in [0, width−2) × [0,
        // height−2), every sample and its +1 neighbours stay inside the frame.
        for (cy in 0..1) {
            for (cx in 0..1) {
                val srcXCorner = cy * destMaxFloat * myX + (cx * destMaxFloat * mxX + baseX)
                val srcYCorner = cy * destMaxFloat * myY + (cx * destMaxFloat * mxY + baseY)
                if (srcXCorner < 0f || srcYCorner < 0f || srcXCorner >= maxSrcX.toFloat() || srcYCorner >= maxSrcY.toFloat()) {
                    safeBounds = false; break
                }
            }
            if (!safeBounds) break
        }

        var idx = 0
        var rowSrcX = baseX
        var rowSrcY = baseY
        for (y in 0 until destSize) {
            var srcX = rowSrcX
            var srcY = rowSrcY
            for (x in 0 until destSize) {
                val x0: Int; val y0: Int
                val p00: Int; val p10: Int; val p01: Int; val p11: Int

                if (safeBounds) {
                    x0 = srcX.toInt(); y0 = srcY.toInt()
                    val off = y0 * inputWidth + x0
                    p00 = pixels[off]; p10 = pixels[off + 1]
                    p01 = pixels[off + inputWidth]; p11 = pixels[off + inputWidth + 1]
                } else {
                    // floor rounds negative coordinates down, so −0.3 gives −1 where toInt would
                    // give 0.
                    x0 = if (srcX < 0f) floor(srcX).toInt() else srcX.toInt()
                    y0 = if (srcY < 0f) floor(srcY).toInt() else srcY.toInt()
                    val x1 = x0 + 1; val y1 = y0 + 1
                    val in0x = x0 in 0 until inputWidth
                    val in1x = x1 in 0 until inputWidth
                    val in0y = y0 in 0 until inputHeight
                    val in1y = y1 in 0 until inputHeight
                    // Neighbours outside the frame read as 0 (black), which pad then shifts.
                    p00 = if (in0x && in0y) pixels[y0 * inputWidth + x0] else 0
                    p10 = if (in1x && in0y) pixels[y0 * inputWidth + x1] else 0
                    p01 = if (in0x && in1y) pixels[y1 * inputWidth + x0] else 0
                    p11 = if (in1x && in1y) pixels[y1 * inputWidth + x1] else 0
                }
                // The bilinear weights come from the fractional parts and sum to 1; for example,
                // dx1 0.25 and dy1 0 weight p00 by 0.75 and p10 by 0.25.
                val dx1 = srcX - x0; val dy1 = srcY - y0
                val dx0 = 1f - dx1; val dy0 = 1f - dy1
                val b00 = dx0 * dy0; val b10 = dx1 * dy0
                val b01 = dx0 * dy1; val b11 = dx1 * dy1

                warpedPatch[idx]     = (((p00 shr 16) and 0xFF) * b00 + ((p10 shr 16) and 0xFF) * b10 + ((p01 shr 16) and 0xFF) * b01 + ((p11 shr 16) and 0xFF) * b11) * inv255 + pad
                warpedPatch[idx + 1] = (((p00 shr  8) and 0xFF) * b00 + ((p10 shr  8) and 0xFF) * b10 + ((p01 shr  8) and 0xFF) * b01 + ((p11 shr  8) and 0xFF) * b11) * inv255 + pad
                warpedPatch[idx + 2] = (((p00       ) and 0xFF) * b00 + ((p10       ) and 0xFF) * b10 + ((p01       ) and 0xFF) * b01 + ((p11       ) and 0xFF) * b11) * inv255 + pad
                idx += 3
                // Stepping by precomputed per-column and per-row increments avoids recomputing the
                // rotation for each pixel.
                srcX += mxX; srcY += mxY
            }
            rowSrcX += myX; rowSrcY += myY
        }
        // Mass write to FloatBuffer directly from our heap array
        buf.asFloatBuffer().put(warpedPatch, 0, idx)
        // The float view writes without moving buf's own position; position 0 leaves buf ready for
        // the interpreter.
        buf.position(0)
    }

}
