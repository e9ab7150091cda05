// Stand-in for the document pipeline's async processor (app/effects ServiceCallable's last kind is
// its watcher task; the served class keeps that task's body private): [d] waits until the
// processor is closed and answers how many documents it finished.
package org.apache.tika.pipes.async

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class AsyncProcessor {
    companion object {
        @JvmStatic
        fun d(processor: AsyncProcessor): Int {
            processor.closed.await()
            return processor.finished.get()
        }
    }

    val finished = AtomicInteger()
    private val closed = CountDownLatch(1)

    fun close() = closed.countDown()
}
