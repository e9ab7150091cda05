/*
 * Function object whose every call returns a new single-thread ExecutorService, which the caller
 * must shut down.
 */
package app.render

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Creates a single-thread executor. */
object SingleThreadExecutorFactory : () -> ExecutorService {
    override fun invoke(): ExecutorService = Executors.newSingleThreadExecutor()
}
