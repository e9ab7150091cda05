package app.bridge

import P7.u_2
import kotlinx.coroutines.CoroutineScope

/**
 * Waits on the job of the host's [JobHandle] and returns its result.
 */
class ResultContinuation(
    private val host: HandleHost,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val payload = host.handle
        val envelope = payload.job
        // Throws ClassCastException if the job is not a u_2.
        return (envelope as u_2).i()
    }
}
