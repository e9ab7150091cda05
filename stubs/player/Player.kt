// Stand-ins for renamed player internals that app/bridge/MediaTask kinds 4, 14 and 15 touch: the
// player's playback state and its pending updates, the playlist timeline, the analytics collector.
package player

import analytics.AnalyticsEvent
import androidx.media3.common.Timeline
import com.google.android.gms.internal.auth.c0_2
import source.MediaPeriodId

class PlaybackState(
    val timeline: Timeline,
    val periodId: MediaPeriodId,
    val discontinuityStartPositionUs: Long,
    val positionUs: Long,
)

class PlaybackInfoUpdate(
    val playbackInfo: Any,
    val operationAcks: Int,
    val hasPendingDiscontinuity: Boolean,
    val discontinuityReason: Int,
)

class PlaylistTimeline(val timelines: Array<Timeline>)

class MediaSourceHolder(var timeline: Timeline)

class DecoderCounters

typealias AudioTrackConfig = values.ValueMap

class PeriodTracker(var readingPeriod: Any?)

open class AnalyticsCollector(val periodTracker: PeriodTracker) {
    val sent = ArrayList<Pair<Int, AnalyticsEvent>>()

    fun eventTime(periodId: MediaPeriodId): MediaPeriodId = periodId

    /**
     * Only records the id and event, while the library's collector passes the event to its
     * listeners.
     */
    fun sendEvent(eventTime: MediaPeriodId, eventId: Int, event: AnalyticsEvent) {
        sent.add(eventId to event)
    }
}

open class PlayerImpl(
    var playbackInfo: PlaybackState,
    val mediaSourceHolders: List<Any?>,
    val analyticsCollector: AnalyticsCollector,
    val listeners: c0_2,
) {
    var pendingOperationAcks = 0
    var pendingDiscontinuity = false
    var pendingDiscontinuityReason = 0
    var maskingWindowIndex = -1
    var maskingWindowPositionMs = 0L
    val period = Timeline.Period()

    fun currentMediaItemIndex(): Int =
        if (playbackInfo.timeline.isEmpty) maskingWindowIndex
        else playbackInfo.timeline.getPeriodByUid(playbackInfo.periodId.periodUid, period).windowIndex

    fun updatePlaybackInfo(
        state: PlaybackState, timelineChangeReason: Int, positionDiscontinuity: Boolean,
        discontinuityReason: Int, discontinuityWindowStartPositionUs: Long,
        oldMaskingMediaItemIndex: Int, repeatCurrentMediaItem: Boolean,
    ) {
        // Only stores the new state and ignores the other arguments, while the library's method
        // also compares states and notifies listeners.
        playbackInfo = state
    }
}
