// Stand-in for a renamed copy of a futures library shaded into a Play library (SwitchRunnable kind
// 15 is its timeout firing): i0_2 a settable future, Z_2 its compare-and-set of the result, Q_2 a
// result taken from another future, S_2 a failure, P_2 a cancellation, h0_2 the timeout, d0_2 the
// direct executor.
package com.google.android.gms.internal.play_billing

import java.util.concurrent.Executor
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeoutException

/** [a]: null while pending, a Q_2 while it waits for another future, else the value, an S_2 or a P_2. */
open class i0_2 {
    companion object {
        /** What the done [future] ended with, to be set on another future. */
        fun g(future: i0_2): Any? = future.a

        /** Runs the listeners of a future that has just ended. */
        fun i(future: i0_2) {
            val listeners = synchronized(future.listeners) { future.listeners.toList().also { future.listeners.clear() } }
            listeners.forEach { (listener, executor) -> executor.execute(listener) }
        }
    }

    @Volatile var a: Any? = null
    /** The future a timeout watches, and its timer. */
    var h: i0_2? = null
    var i: ScheduledFuture<*>? = null
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    fun isDone(): Boolean = a.let { it != null && it !is Q_2 }

    fun a(listener: Runnable, executor: Executor) {
        synchronized(listeners) {
            if (!isDone()) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        if (!Z_2.g.D(this, null, P_2(mayInterruptIfRunning))) return false
        i(this)
        return true
    }
}

class Z_2 {
    companion object {
        val g = Z_2()
    }

    fun D(future: i0_2, expect: Any?, update: Any?): Boolean = synchronized(future) {
        if (future.a !== expect) return false
        future.a = update
        true
    }
}

class Q_2(val owner: i0_2, val future: i0_2) : Runnable {
    override fun run() {
        if (owner.a === this && Z_2.g.D(owner, this, i0_2.g(future))) i0_2.i(owner)
    }
}

class S_2(val exception: Throwable) {
    companion object {
        val b = S_2(Throwable("Failure occurred while trying to finish a future"))
    }
}

class P_2(val a: Boolean)

class h0_2(message: String) : TimeoutException(message)

enum class d0_2 : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}
