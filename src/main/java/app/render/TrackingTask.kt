package app.render

import android.os.SystemClock

internal class TrackingTask(
    val requestTs: Long,
    private val tracker: FaceTracker,
    private val target: IntArray,
    private val frameWidth: Int,
    private val frameHeight: Int,
) : (FaceLandmarkDetector?) -> Unit {
    override fun invoke(backend: FaceLandmarkDetector?) {
        // A negative timestamp means there is no frame, so the loop ends once no pending frame is
        // taken over.
        var ts = requestTs
        // Keeps running while another frame was queued during processing.
        while (ts >= 0L) {
            val t0 = System.nanoTime()
            var failed = false
            // Any detector failure, a detector that could not be built (null) included, is counted
            // and recorded as a miss. The pending-frame handoff below still runs afterwards.
            try {
                backend!!.detect(target, tracker.scratch, tracker.rotationDegrees)
            } catch (e: Throwable) {
                tracker.diagCount++
                tracker.takeFrameLatency(ts)
                tracker.updateFade(SystemClock.elapsedRealtime(), false)
                tracker.recordStats(false)
                failed = true
            }
            if (!failed) {
                val mpMs = tracker.takeFrameLatency(ts)
                if (mpMs >= 0L) tracker.recordLatency(mpMs)
                val t1 = System.nanoTime()
                val got = tracker.scratch.dirty
                // This is read before updateFade, so active reflects whether tracking was already on
                // before this frame.
                val active = tracker.faceFound
                tracker.updateFade(SystemClock.elapsedRealtime(), got)
                if (got) {
                    val scratch = tracker.scratch
                    val firstFrame = !active
                    val ndcW = tracker.spaceWidth
                    val ndcH = tracker.spaceHeight
                    if (!(ndcW <= 0f) && !(ndcH <= 0f)) {
                        val tw = frameWidth.toFloat()
                        val th = frameHeight.toFloat()
                        // There are 478 landmarks of 3 values each. x and z are scaled by frame
                        // width, y by frame height.
                        for (i in 0 until 478) {
                            val j = i * 3
                            tracker.scaledLandmarks[j] = (scratch.values[j] / tw) * ndcW
                            tracker.scaledLandmarks[j + 1] = (scratch.values[j + 1] / th) * ndcH
                            tracker.scaledLandmarks[j + 2] = (scratch.values[j + 2] / tw) * ndcW
                        }
                        tracker.processLandmarks(ts, 478, firstFrame)
                    }
                    tracker.recordStats(true)
                } else {
                    tracker.recordStats(false)
                }
                if (FlagHolder.logTimings) {
                    val t2 = System.nanoTime()
                    // diagDetectUs spans the whole iteration from before detect; diagProcessUs
                    // covers only the work after latency bookkeeping.
                    tracker.perfStats.diagDetectUs.addAndGet((t2 - t0) / 1000L)
                    tracker.perfStats.diagProcessUs.addAndGet((t2 - t1) / 1000L)
                    tracker.perfStats.diagProcessed.incrementAndGet()
                    tracker.perfStats.diagDetectMaxUs.accumulateAndGet((t2 - t0) / 1000L, MaxOperator())
                }
            }
            // Take over a pending frame, if one was queued, under the lock.
            var payload = -1L
            synchronized(tracker.pendingLock) {
                val pendingTs = tracker.pendingRequestTs
                val pending = tracker.pendingPixels
                if (pendingTs >= 0L && pending != null) {
                    val need = tracker.pendingWidth * tracker.pendingHeight
                    // A pending frame that does not fit in target stays queued, and this loop
                    // exits.
                    if (need <= target.size) {
                        payload = pendingTs
                        System.arraycopy(pending, 0, target, 0, need)
                        // Clearing pendingRequestTs under the lock prevents the same frame from being
                        // taken twice.
                        tracker.pendingRequestTs = -1L
                    }
                }
            }
            if (payload >= 0) tracker.recordFrameTime(payload)
            ts = payload
        }
    }
}
