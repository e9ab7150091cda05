// Stand-in for a renamed holder of a pending value (app/detection/MultiAdapter consumes it once and
// refreshes when it differs from the current value); its owner supplies the value and the refresh.
// Closeable1 / Closeable2, which MultiAdapter kinds 22 / 23 close on failure, are the JDK's closeables.
package app.session

import java.util.concurrent.atomic.AtomicReference

typealias Closeable1 = java.lang.AutoCloseable

typealias Closeable2 = java.io.Closeable

abstract class AuthTaskRunner {
    val pendingValue = AtomicReference<Any?>()

    abstract fun currentValue(): Int

    abstract fun refresh()
}
