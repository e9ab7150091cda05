package app.render

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * Face tracking of one renderer: TrackingTask runs the landmark detector on a camera frame and
 * hands the result here; the renderer and the plug-in read the landmarks and the counters.
 */
class FaceTracker {
    /** Called with a message when tracking fails; the plug-in forwards it to Dart's "onError". */
    var onError: ((String) -> Unit)? = null
    var backendName = "none"
    var errorMessage: String? = null
    @Volatile var processedCount = 0L
    @Volatile var faceDetectedCount = 0L
    var diagCount = 0

    /** The detector writes 478 landmarks (x, y, z in frame pixels) here. */
    val scratch = FloatBuffers()
    /** Rotation of the camera frame in degrees, passed to the detector. */
    var rotationDegrees = 0
    /** Width and height of the landmark space the frame's landmarks are scaled to. */
    var spaceWidth = 1f
    var spaceHeight = 1f
    /** The last frame's landmarks in that space, three values each. */
    val scaledLandmarks = FloatArray(1434)
    val landmarks = FloatArray(1434)
    @Volatile var landmarkCount = 0
    @Volatile var landmarkTs = -1L
    /** Whether a face was found in the last processed frame. */
    @Volatile var faceFound = false
    @Volatile var lastSeenMs = 0L

    /** A frame queued while the detector was busy: its pixels and their request time. */
    val pendingLock = Any()
    var pendingPixels: IntArray? = null
    var pendingRequestTs = -1L
    var pendingWidth = 0
    var pendingHeight = 0

    val perfStats = PerfStats()
    private val requestTimes = HashMap<Long, Long>()
    private var latencyTotalMs = 0L
    private var latencyCount = 0L
    /** Time and outcome of each processed frame, for [ratioInWindow]. */
    private val samples = ArrayDeque<LongArray>()

    class PerfStats {
        val diagDetectUs = AtomicLong()
        val diagProcessUs = AtomicLong()
        val diagProcessed = AtomicLong()
        val diagDetectMaxUs = AtomicLong()
    }

    /** Notes when the frame with request time [ts] was handed to the detector. */
    fun recordFrameTime(ts: Long) {
        synchronized(requestTimes) { requestTimes[ts] = System.nanoTime() }
    }

    /** Milliseconds since [recordFrameTime] for [ts], or -1 when it was not recorded. */
    fun takeFrameLatency(ts: Long): Long {
        val start = synchronized(requestTimes) { requestTimes.remove(ts) } ?: return -1L
        return (System.nanoTime() - start) / 1_000_000L
    }

    fun recordLatency(ms: Long) {
        synchronized(samples) {
            latencyTotalMs += ms
            latencyCount++
        }
    }

    fun updateFade(nowMs: Long, found: Boolean) {
        if (found) lastSeenMs = nowMs
        faceFound = found
    }

    fun recordStats(found: Boolean) {
        synchronized(samples) {
            processedCount++
            if (found) faceDetectedCount++
            samples.addLast(longArrayOf(android.os.SystemClock.elapsedRealtime(), if (found) 1L else 0L))
            while (samples.size > 1800) samples.removeFirst()
        }
    }

    /** Publishes the [count] landmarks of [scaledLandmarks] taken at [ts]. */
    fun processLandmarks(ts: Long, count: Int, firstFrame: Boolean) {
        synchronized(landmarks) {
            System.arraycopy(scaledLandmarks, 0, landmarks, 0, count * 3)
            landmarkCount = count
            landmarkTs = ts
        }
    }

    /** Share of the frames processed in the last [windowSeconds] seconds that had a face. */
    fun ratioInWindow(windowSeconds: Int, nowMs: Long): Double = synchronized(samples) {
        val from = nowMs - windowSeconds * 1000L
        var total = 0
        var hits = 0
        for (sample in samples) {
            if (sample[0] < from) continue
            total++
            hits += sample[1].toInt()
        }
        if (total == 0) 0.0 else hits.toDouble() / total
    }

    /** Landmark ([x], [y]) in 0..1 of the landmark space, y up, into [out]. */
    fun mapPoint(x: Float, y: Float, out: FloatArray) {
        out[0] = x / spaceWidth
        out[1] = 1f - y / spaceHeight
    }

    /** Writes the normalised bounds (left, top, right, bottom) of the last face into [region]. */
    fun faceBounds(region: FloatArray): Boolean = synchronized(landmarks) {
        val count = landmarkCount
        if (!faceFound || count == 0) return false
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        for (i in 0 until count) {
            val x = landmarks[i * 3] / spaceWidth
            val y = landmarks[i * 3 + 1] / spaceHeight
            left = minOf(left, x); right = maxOf(right, x)
            top = minOf(top, y); bottom = maxOf(bottom, y)
        }
        region[0] = left; region[1] = top; region[2] = right; region[3] = bottom
        true
    }
}
