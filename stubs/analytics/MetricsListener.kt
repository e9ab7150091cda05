// Stand-ins for a renamed media-metrics listener that reports to a framework PlaybackSession
// (app/bridge/MediaTask kinds 6-10), and the analytics event of kind 14.
package analytics

import android.media.metrics.PlaybackSession

open class MetricsListener(val playbackSession: PlaybackSession)

class AnalyticsEvent(val kind: Int)
