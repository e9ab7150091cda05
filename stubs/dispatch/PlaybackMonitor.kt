// Stand-in for a media player's playback poller (SwitchRunnable kind 0 polls it): it keeps the
// player it watches and the index it saw last.
package dispatch

import android.os.Handler

class PlaybackMonitor(val handler: Handler, var player: Player?) {
    /** The calls the poll makes on the player. */
    interface Player {
        fun currentIndex(): Int
        fun playbackState(): Int
        fun isPlaying(): Boolean
    }

    var lastIndex = -1

    fun update() {
        lastIndex = player?.currentIndex() ?: -1
    }
}
