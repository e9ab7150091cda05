package app.render

import java.util.concurrent.Executors

/** Supplies a single-thread executor. */
object SingleThreadExecutorProvider : () -> Any {
  /**
   * Each call creates a new executor, and the caller must shut it down.
   */
  override fun invoke(): Any = Executors.newSingleThreadExecutor()
}
