// Stand-in for a Play services wake lock with timeouts (SwitchRunnable's last kind force-releases
// it): a count of holds on a platform wake lock, each with its deadline.
package wakelock

import android.os.PowerManager
import android.os.SystemClock

class TimedWakeLock(private val wakeLock: PowerManager.WakeLock, val tag: String) {
    val lock = Any()
    var heldCount = 0
    private val deadlines = ArrayList<Long>()

    fun isHeld(): Boolean = heldCount > 0

    /** Drops the holds whose deadline has passed. */
    fun drainAcquisitions() {
        val now = SystemClock.elapsedRealtime()
        while (deadlines.isNotEmpty() && deadlines[0] <= now && heldCount > 0) {
            deadlines.removeAt(0)
            releaseNow()
        }
    }

    fun releaseNow() {
        heldCount--
        if (heldCount == 0 && wakeLock.isHeld) wakeLock.release()
    }
}
