// Stand-ins for a player's renamed internals (app/bridge/DispatchRunnable kinds 2 and 4): the player
// whose timeline the analytics read, and the task that tells a released audio track's listener.
package playback

import audio.ReleaseListener

class PlaybackEngine(var currentPeriodIndex: Int, private val timeline: Any?) {
    fun currentTimeline(): Any? = timeline
}

class FrameCallback(val listener: ReleaseListener, val kind: Int) : Runnable {
    override fun run() {
        listener.onReleased()
    }
}
