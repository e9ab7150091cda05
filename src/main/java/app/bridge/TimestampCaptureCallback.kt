/*
 * Watches capture results for the first frame the checker accepts and delivers it through
 * deferred. It delivers null instead once a sensor timestamp runs more than maxTimestampGap past
 * the first timestamp seen, and a gap of 0 disables that limit.
 */
package app.bridge

import android.hardware.camera2.CaptureResult

import camera.RequestListener
import camera.RequestMetadata
import frame.FrameInfo
import kotlinx.coroutines.CompletableDeferred

class TimestampCaptureCallback(
    val maxTimestampGap: Long,
    val checker: (FrameInfo) -> Boolean,
) : RequestListener {
    val deferred: CompletableDeferred<FrameInfo?> = CompletableDeferred()
    @Volatile var firstTimestamp: Long? = null

    override fun onComplete(requestMetadata: RequestMetadata, frameNumber: Long, frameInfo: FrameInfo) {
        // Results that arrive after the outcome is settled are ignored.
        if (deferred.isCompleted || deferred.isCancelled) {
            return
        }
        val metadata = frameInfo.metadata
        val timestamp: Long? = metadata.get(CaptureResult.SENSOR_TIMESTAMP)
        if (timestamp != null && firstTimestamp == null) {
            firstTimestamp = timestamp
        }
        val initialTimestamp = firstTimestamp
        // Give up once frames arrive later than the allowed gap after the first one.
        if (maxTimestampGap != 0L && initialTimestamp != null && timestamp != null &&
            timestamp - initialTimestamp > maxTimestampGap
        ) {
            // For example, with a gap of 100 and a first timestamp of 1000, a frame stamped 1101
            // completes with null before the checker sees it.
            deferred.complete(null)
            return
        }
        if (checker(frameInfo)) {
            deferred.complete(frameInfo)
        }
    }
}
