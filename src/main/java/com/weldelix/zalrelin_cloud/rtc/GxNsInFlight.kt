package com.weldelix.zalrelin_cloud.rtc

import java.util.concurrent.atomic.AtomicLong

/**
 * Lock-free in-flight gate. The sequence is odd while inside the native
 * call and even when idle.
 */
class GxNsInFlight {
    /**
     * Each enter and each exit adds one, so the count is 0 before entering, 1 inside and 2 after
     * leaving.
     */
    private val seq = AtomicLong(0)

    fun enter() { seq.incrementAndGet() }

    fun exit() { seq.incrementAndGet() }

    fun snapshot(): Long = seq.get()

    /**
     * True after any enter or exit since s0, even if the gate has become idle again.
     */
    fun advancedSince(s0: Long): Boolean = seq.get() != s0

    companion object {
        fun idle(s: Long): Boolean = (s and 1L) == 0L
    }
}
