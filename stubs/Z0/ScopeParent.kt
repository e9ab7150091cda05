// Stand-in for renamed coroutine-scope internals named by app/render/CallbackAdapter kind 4: a parent
// [O_2] with a failure sink [h] that takes [a0_2] and a lazily made closeable scope [j] ([X_2]).
package Z0

import java.io.Closeable

class a0_2(val cause: Throwable)

class FailureSink {
    val failures = ArrayList<a0_2>()

    fun b(failure: a0_2) {
        failures.add(failure)
    }
}

open class X_2 : Closeable {
    @Volatile var closed = false

    override fun close() {
        closed = true
    }
}

class O_2(val h: FailureSink = FailureSink(), val j: Lazy<X_2> = lazy { X_2() })
