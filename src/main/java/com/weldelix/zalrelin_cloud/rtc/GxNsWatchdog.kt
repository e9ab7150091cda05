package com.weldelix.zalrelin_cloud.rtc

/** Frame timeout detector. A frame processed past `limitNs` increments
 *  the consecutive-slow counter; at `consecutive` slow frames in a row
 *  the watchdog trips (reported once through onFrame's return), stays
 *  tripped for the remaining frames (including later fast ones), and
 *  resets on rearm. */
internal class GxNsWatchdog(
    private val limitNs: Long,
    private val consecutive: Int,
) {
    private var run = 0
    var tripped = false
        private set

    /** @return true exactly once — on the frame that trips the watchdog. */
    fun onFrame(ns: Long): Boolean {
        // Only frames strictly over the limit count, and any other frame restarts the streak.
        run = if (ns > limitNs) run + 1 else 0
        // The tripped check makes the report happen once until rearm.
        if (!tripped && run >= consecutive) {
            tripped = true
            return true
        }
        return false
    }

    fun rearm() {
        // Clearing both means a fresh full streak is needed to trip again.
        tripped = false
        run = 0
    }
}
