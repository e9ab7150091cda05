// Stand-ins for a media3 audio renderer (renamed; app/detection/MultiAdapter reports its sink errors) and
// the event dispatch task that its handler runs: kind 8 sends the audio sink error event (1014) to the
// player's analytics.
package app.receiver

import analytics.AnalyticsEvent
import source.MediaPeriodId

class AudioOwner(val audioSinkHolder: AudioSinkHolder)

class DispatchTask(val holder: AudioSinkHolder, val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 8) {
            val collector = holder.listener.player.analyticsCollector
            collector.sendEvent(collector.eventTime(collector.periodTracker.readingPeriod as MediaPeriodId), 1014, AnalyticsEvent(kind))
        }
    }
}
