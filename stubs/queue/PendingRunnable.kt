// Stand-in for a library's cancellable posted callback (SwitchRunnable kind 6 cancels it): running
// it runs the task it still holds, once.
package queue

import java.util.concurrent.atomic.AtomicReference

class PendingRunnable(task: Runnable) : Runnable {
    val task = AtomicReference<Runnable?>(task)

    override fun run() {
        task.getAndSet(null)?.run()
    }
}
