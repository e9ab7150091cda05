package app.bridge

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends on the host's [JobHandle] and returns what it produces.
 */
class PrepareContinuation(
    private val host: HandleHost,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Read on each call, so a newer handle is picked up.
        val payload = host.handle
        return payload.awaitResult()
    }
}
