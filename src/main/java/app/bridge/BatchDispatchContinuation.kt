package app.bridge

import P7.u_2
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a [CaptureRequestState] and launches it right away when the dispatcher's gate
 * reports ready; otherwise queues it under the dispatcher's lock.
 */
class BatchDispatchContinuation(
    private val items: ArrayList<*>,
    private val from: Int,
    private val to: Int,
    private val flow: u_2,
    private val parent: CaptureDispatcher,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val request = CaptureRequestState(items, from, to, flow)
        // Read once; a null gate or a false from awaitReady falls through to queueing.
        val gate = parent.gate

        if (gate != null) {
            val active = gate.awaitReady()
            if (active) {
                val parentJob = parent.launchRequest(request, requireNotNull(gate))
                parentJob.invokeOnCompletion(
                    FormatSchema(parent, parentJob, request, requireNotNull(gate))
                )
                // Returning here keeps a launched request out of the pending queue.
                return
            }
        }

        val mutex = parent.mutex
        mutex.c()

        try {
            val queue = parent.pending
            queue.add(request)
        } finally {
            // In finally so e(null) follows c() even when add throws.
            mutex.e(null)
        }

        if (Log.isLoggable("CXCP", Log.DEBUG)) {
            request.toString()
        }
    }
}
