// Stand-in for a player's renamed analytics internals (app/bridge/DispatchRunnable kind 2): the owner
// of the analytics collector, the collector, and its tracker of the queue of media periods.
package tracking

import com.google.common.collect.ImmutableList
import playback.PlaybackEngine
import shared.QueueEntry
import timeline.TimelinePeriod

class CollectorOwner(val collector: Collector)

class Collector(val queueTracker: QueueTracker, val playbackSource: PlaybackEngine)

class QueueTracker {
    var queue: ImmutableList<*> = ImmutableList.of<Any>()
    var firstEntry: QueueEntry? = null
    lateinit var readingEntry: QueueEntry
    var currentEntry: Any? = null
    var period: TimelinePeriod? = null
    val timelines = ArrayList<Any?>()

    fun update(timeline: Any?) {
        timelines.add(timeline)
    }

    companion object {
        /** The entry the player plays now: the one at its period index, else the first of the queue. */
        fun resolveCurrent(source: PlaybackEngine, queue: ImmutableList<*>?, first: QueueEntry?, period: TimelinePeriod?): QueueEntry? =
            queue?.filterIsInstance<QueueEntry>()?.firstOrNull { it.periodIndex == source.currentPeriodIndex } ?: first
    }
}
