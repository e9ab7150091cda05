// Stand-in for renamed camera2-pipe internals: a camera graph's config and its id, whose names come
// from a process-wide counter.
package E

import java.util.concurrent.atomic.AtomicInteger

class q_2

class v_2(@JvmField val value: String) {
    override fun toString() = value

    companion object {
        @JvmField val b = IdCounter()
    }
}

class IdCounter {
    private val next = AtomicInteger()

    /** The next number, from 0 up. */
    fun b(): Int = next.getAndIncrement()
}
