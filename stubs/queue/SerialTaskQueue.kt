// Stand-in for a library's sequential executor (SwitchRunnable kind 7 is its worker): the queued
// tasks, guarded by [queue] itself, and the worker's state (1 idle, 4 running) and run count.
package queue

import java.util.ArrayDeque

class SerialTaskQueue {
    val queue = ArrayDeque<Runnable>()
    var workerState = 1
    var workerRunCount = 0L
}
