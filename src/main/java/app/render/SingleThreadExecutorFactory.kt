package app.render

import java.util.concurrent.Executors

/** Creates a single-thread executor. */
object SingleThreadExecutorFactory : () -> Any {
    /**
     * Each call creates a new executor, and the caller must shut it down.
     */
    override fun invoke(): Any = Executors.newSingleThreadExecutor()
}
