// Stand-in for a list auto-scroll helper (SwitchRunnable kind 5 runs its animation): a ramped
// scroll of [listView] at [Scroller.targetVelocityY] pixels per millisecond.
package autoscroll

import android.view.View
import android.widget.ListView

class AutoScroller(val targetView: View, val listView: ListView) {
    /** The scroll ramp: up over [rampUpDuration] from [startTime], down over [rampDownDuration] from [stopTime]. */
    class Scroller {
        var startTime = 0L
        var stopTime = -1L
        var deltaTime = 0L
        var stopValue = 0f
        var rampUpDuration = 500L
        var rampDownDuration = 500L
        var targetVelocityY = 0f

        fun valueAt(now: Long): Float {
            if (now < startTime) return 0f
            if (stopTime < 0 || now < stopTime) {
                return 0.5f * ((now - startTime).toFloat() / rampUpDuration).coerceIn(0f, 1f)
            }
            val down = ((now - stopTime).toFloat() / rampDownDuration).coerceIn(0f, 1f)
            return (1 - stopValue) + stopValue * down
        }
    }

    val scroller = Scroller()
    var animating = false
    var needsReset = false
    var needsCancelEvent = false

    fun shouldAnimate(): Boolean {
        val velocity = scroller.targetVelocityY
        return velocity != 0f && listView.canScrollList(if (velocity > 0) 1 else -1)
    }
}
